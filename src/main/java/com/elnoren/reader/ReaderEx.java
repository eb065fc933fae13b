package com.elnoren.reader;
import android.content.ContentResolver;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.document.MuluElement;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.dao.BookmarkMgrEx;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagEditorPdf;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;
import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.UsersUtil;
import com.belvoro.capitallib.util.StatWrapper;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.ui.MainActivity;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.elnoren.util.BaseDisplayUtil;
import com.elnoren.util.BaseUtil;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.util.Util;
import com.elnoren.document.ULibInfo;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.util.PdgNameUtil;
import com.elnoren.util.UserLibInfoHandler;
import java.io.ByteArrayInputStream;
import java.io.FilenameFilter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import com.elnoren.core.HttpAsyncClient;
import com.elnoren.reader.util.UsersDbHelper;
import com.elnoren.util.DownloadData;
import com.belvoro.capitallib.util.Md5Util;
import com.elnoren.util.Security;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.http.util.EncodingUtils;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.util.StringParser;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.util.certHandler;
import com.elnoren.util.metaDataHandler;
import android.graphics.Rect;
import com.elnoren.reader.document.bookCatelog;
import java.io.FileNotFoundException;
import java.io.InputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.content.BroadcastReceiver;

/**
 * 阅读界面
 * 书籍显示Activity
 * 多文件格式总入口Activity
 * 
 * Reader activity that holds the state for several book formats at once: a PDG parser, a pdz
 * parser, an EPUB parser and a MuPDF core. It implements SeekBar.OnSeekBarChangeListener, so it
 * can itself be registered on its seek bars. That requires all three listener callbacks to be
 * implemented.
 * 
 * Reader activity for EPUB and PDF books. State 1 draws through CurlView and BitmapProvider, while
 * states 0 and 2 draw through ReaderViewEx and the seek bar.
 */
public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener
{
    public static final String ACTION = ReaderEx.class.getName();
	//for log
	private final String TAG = "ReaderEx";

    /**
     * Looks up stored books by ssid when the intent names one, fills the detail dialog, and
     * records online books in onlineBook.
     */
    @Inject
    private IBookDao bookDao;
    
    /**
     * Bridged to this activity in onStart and destroyed in onStop; the download threads wait on it
     * through checksClient before fetching.
     */
    @Inject
    private HttpAsyncClientProvider httpClientProvider;
    
    /**
     * Written from onPause through setRecentRead, so the last page survives the activity.
     */
    @Inject
    private IRecentBookDao recentBookDao;

    /**
     * Device id handed to bmManager, both parsers and the UsersUtil lookups for certificates,
     * binding info and library info.
     */
    @Inject
    @Named("uniqueId")
    private String uniqueId;
    
	/** 电子书视图容器 */
	private ReaderViewEx mReaderViewEx = null;
	// 翻页动画
	private CurlView mCurlView = null;
	/** 监听输入信息的接口处理方法 */
	private GridInputProcessorCurl mInputProcessorCurl = null;
	/** 阅读主layout */
    private RelativeLayout readExLayout;
	/** 页码提示信息 */
    private TextView readPageTip;
    
	/** 电子书内容提供接口 */
    /** Provides bitmaps */
	private BitmapProvider mBitmapProvider = null;
    /**
     * 书籍内容Bmp图片管理器
     * 
     */
	private BitmapManager bmManager = null;
	/**
	 * The code assigns 0 for local files and view intents, 1 in onlineReadBook and 2 in fromPic;
	 * getPageInfo and getPageType branch on it. The mBookType field below is set to 101 for .epub
	 * paths and book type 1, 102 for .txt paths and book type 4, 100 in mupdf, 50 or 51 for PDG
	 * folders and online books, and 1, 2 or 5 from parser.getBookType in getBookCert.
	 */
	private int mReadType = 0; // 0 我的图书定制，1 推荐图书，2我的图书，3我的学习，4 搜索结果，5
								// 本地图书标识
	private int mBookType = 0; // 0 水印，101换行ePub，102单页ePub, 51,pdf
    
    // Bookmarks
	private PathResponse resData = null; // 书籍信息
	// 书签
	private BookmarkAdapterEx bookmarkAdapter=null;
    /** 目录和书签管理类 */
    private BookmarkMgrEx bookmarkMgr;
    
    /**
     * Posted once by sendInitialMessage, so getBookInfo runs from the message queue after onCreate
     * has returned and all views exist.
     */
    public static final int GET_BOOKINFO = 100;        
    
	// 目录
	private MuluAdapter muluAdapter=null;

    
    // pdf目录数据
	// PDF目录
	private ArrayList<MuluElement> mPdfOutlinesCount = new ArrayList<MuluElement>();
	/**
	 * mPdfOutlinesCount holds only top-level catalog rows, while mPdfOutlines holds every row
	 * including children; MuluAdapter receives both lists and ShowCatalog clears both before each
	 * rebuild.
	 */
	private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();
    
	/**
	 * Filled by getMetaData from the parsed metadata XML of pdz books; openPdz reads its page
	 * count and title, and viewBookInfo uses it when extraRead is set.
	 */
	public Book metaData =null; // 书籍基本数据
	/**
	 * Filled by checkBookCert; its book key goes to bmManager in openPdz and to
	 * parser.getOutputFile in getPdzxInfo.
	 */
	public bookCert certData =null; // 书籍授权数据
    /**
     * Static, so the size is shared by every instance; set in onCreate and refreshed only in
     * page-view state by onConfigurationChanged.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
	/**
	 * The 768x1024 defaults are replaced by the display metrics in getScreenParams during
	 * initMember; the curl tap simulation and the provider's screen size are derived from them.
	 */
	private int bgWidth = 768;
	private int bgHeight = 1024;
	/** 总页数 */
    private int mTotalPage = 0;
	/**
	 * Font size handed to the EPUB parser; readEpubBook overwrites it from the saved bookmark (or
	 * 5 when none is stored) and setDefaultBookmark reads it back from the parser before saving.
	 */
	private int mFontSize = 4;
	/**
	 * Alpha of the lightnessView background, which dims the page; the brightness slider value v
	 * maps to 200 - v, so a slider at 150 gives alpha 50 and the largest slider value gives the
	 * least dimming.
	 */
	private int mAlpha = 0;
        
    /**
     * One entry per page type 1 to 9, rebuilt in getBookInfo and patched for type 6 by the
     * page-count thread and for all types by message 113; ReaderViewEx reads it for paging.
     */
    private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
    
	/**
	 * True only when initConfig put an EPUB-type book (bookType 1, 4 or 5) into curl state;
	 * setImageButtonBmpCurl and setImageButtonBmpNullCurl draw in-page toolbar bitmaps only while
	 * it is set.
	 */
	protected boolean mDrawToolbarInPage = false;
	/**
	 * Set in onStop and cleared in onStart; LOAD_BOOK_FIRST skips the bookmark jump and catalog
	 * download, VIEW_ON_DRAW skips redraws, and the page-count thread leaves its loop while it is
	 * true.
	 */
	protected boolean mStop = false;
	/**
	 * Set in onPause and cleared in onStart; rebuildReaderExActivity saves the default bookmark
	 * itself only when this is false, because onPause has already saved it otherwise.
	 */
	protected boolean mPause = false;
	/**
	 * Only stored by setIsNextPage.
	 */
	protected boolean mIsNextPage = false;
	private PointF mTouchBegin = new PointF();
	private PointF mTouchEnd = new PointF();
	private boolean mLandscape = false; //默认竖屏
	private int mCurOrientation = Configuration.ORIENTATION_PORTRAIT;
	/**
	 * Set by rebuildReaderExActivity before it finishes; while true, setDefaultBookmark writes
	 * nothing and closeEpubParser leaves the parser open, so the pause and destroy of the old
	 * instance do not overwrite the bookmark it just saved. closeBookOnCurl resets it in
	 * onDestroy.
	 */
	private boolean mPageModeChanged = false;
	/**
	 * Set by onActionAfterZoomFont so a running page-count thread leaves its loop;
	 * loadTotalPageThread clears it again when the next thread starts.
	 */
	private boolean mStopPreWait = false;
	/**
	 * Runs NoteHandler on the main thread for messages from NoteView and the note list popup
	 * (share flag, page jump, switching between own and shared notes).
	 */
	private Handler noteHandler = new Handler(new NoteHandler());
	// 0: page view, 1: curl view
	private int mState = 0;
	/**
	 * Created while the activity is constructed, so it runs on the main thread; background threads
	 * and view callbacks post here to touch views. The codes are the constants declared below plus
	 * the literal 113.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取书籍信息
			case GET_BOOKINFO:
				getBookInfo();
				break;
			// Both seek bars count progress from startPage, so the maximum is totalPage -
			// startPage: with startPage 3 and a count of 200 the maximum is 197, and progress 197
			// maps back to page 200.
			case LOAD_BOOK_FIRST:
				// In curl mode the provider's page count and start page are initialised before the
				// count is read.
				if (mState == 1) {
					mBitmapProvider.initBookPageCount();
					mBitmapProvider.initBookStartPage();
				}
				int totalPage = bmManager.getCount();
				if (seekBar != null) {
					seekBar.setMax(totalPage - startPage);
				}
				if(seekBarEp!=null){
					seekBarEp.setMax(totalPage - startPage);
				}
				// EPUB and TXT books show body page 1 of totalPage - 1 on seekBarEp right after
				// loading.
				if (mBookType == 101 || mBookType == 102){
					setSeekBar(6, 1, totalPage - 1);
				}
				
				// Nothing is jumped to or downloaded while the activity is stopped.
				if (!mStop) {
					getDefaultBookmark();
					downloadCat();
				}

				break;
			// 更新页面
			case UPDATE_PAGE_INFO:
				if (mState == 1) {
					int pt = (Integer) msg.obj;
					mTotalPage = msg.arg2;
					setSeekBar(pt, msg.arg1, msg.arg2);
					// Only non-EPUB books have NoteContainer notes to move to the new page; the
					// page type comes from the provider, not from the message.
					if (mBookType != 101 && mBookType != 102) {
						PageInfo pi = mBitmapProvider.getCurPageInfo();
						mNoteContainer.notifyPageChanged(msg.arg1, pi.pageType);
					}
				} else {
					int pt = (Integer) msg.obj;
					setSeekBar(pt, msg.arg1, msg.arg2);
					// loadTotalPageThread disables the seek bar while counting pages; the first
					// page update in page-view state turns it back on.
					seekBar.setEnabled(true);
				}
				break;
			
			// arg1 0 shows the loading spinner and any other value hides it.
			case VIEW_LOADING_BAR:
				viewLoadingBar(msg.arg1);
				break;
			// Redraws only in curl state and only while visible; a pending day/night change is
			// applied to the seek bars once, after the redraw that uses the new colours.
			case VIEW_ON_DRAW:
				if (!mStop && mState == 1) {
					mCurlView.onDrawView();
					
					if(mReadModeChanged){
						mReadModeChanged = false;
						setSeekBarVisble(mReadMode);
					}
				}
				break;
				
			//for error
			case LOAD_BOOK_ERROR:
				viewLoadingBar(0);
				String tip = getString(R.string.book_load_error);
				tip = tip.replace("{1}", msg.arg1+"");
				Toast.makeText(ReaderEx.this, tip, Toast.LENGTH_SHORT).show();
				finish();
				break;
				
			case VIEW_ON_HINT:
				String sMsg = (String)msg.obj;
				Toast.makeText(ReaderEx.this, sMsg, Toast.LENGTH_SHORT).show();
				break;
			// obj carries the path of a note file to load into a new NoteXmlParser.
			case RELOAD_NOTE_FILE:
				String notePath = (String)msg.obj;
				reloadNoteFile(notePath);
				break;
			// Sent by setCurrentPageAndSeekBar after page counting: arg1 is the body page and arg2
			// the total. Curl state jumps to that page and sets the bar maximum to the total
			// itself; page-view state only updates the EPUB bar.
			case UPDATE_PAGE_CURRENT:
				if (mState == 1) {
					mCurlView.gotoPage(6, msg.arg1, false, null);
					
					if(mBookType == 101 || mBookType == 102){
						if (seekBarEp != null){
							Log.d("Test-Page","total ="+msg.arg2+", cur ="+msg.arg1);
							seekBarEp.setMax(msg.arg2);
						}
					}else{
						if (seekBar != null){
							Log.d("Test-Page","total ="+msg.arg2+", cur ="+msg.arg1);
							seekBar.setMax(msg.arg2);
						}
					}
					
				} else if(mBookType == 101 || mBookType == 102) {
					setSeekBar(6, msg.arg1, msg.arg2);
				}
				break;
			// obj is the PageInfo to draw notes for and arg1/arg2 the image size; the note view
			// must get the size before update so notes are placed for that page.
			case UPDATE_PDF_NOTE_VIEW:
				if(mPdfNoteView!=null){
					PageInfo pi = (PageInfo)msg.obj;
					if(pi!=null){
						int width = msg.arg1;
						int height = msg.arg2;
						mPdfNoteView.setImgInfo(width, height);
						mPdfNoteView.update(pi.pageType,pi.pageNo);
					}
				}
				break;
			// This is INFORULEFILE_DOWNLOAD_FINISHED, sent by downloadInfoRuleDat; only online
			// PDF-PDG books (read type 1, book type 51) reread their per-type page counts here.
			case 113:
				if ((mReadType == 1) && (mBookType == 51)) {
					// pdf模式，=1，需要检测Information
					if (infoRuleFile != null && infoRuleFile.exists())
					{
						int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
						//pageInfoEx[0] --> 前总页
						int size = pageInfoEx.length;
						// Captured before the counts change so the same page can be shown again
						// afterwards.
						PageInfo shown = mReaderViewEx.getCurPageInfo();
						// Index 0 of the array is skipped; indices from 1 are page types.
						for (int i = 1; i < size; i++) {
							Integer pages = resData.pageInfo.get(i);
							int page = pageInfoEx[i];
							// A type the server response does not list is forced to 0 pages even
							// when the file reports some: with no entry for type 2 and a file
							// count of 3, type 2 gets 0.
							if(pages == null && page>0)
							{
								page = 0;
							}
							pageInfo.put(i, page);
							mMapPageTypeInfos.get(i).mTotalPage = page;
						}
						// The total shown on the bars becomes the body (type 6) count.
						mTotalPage = pageInfo.get(6);
						// the page shown stays, now among the pages of every type
						mReaderViewEx.setDisplayedViewIndex(shown.pageType, shown.pageNo);
				    }
				}
				break;
			default:
				break;
			}
		}
	};
      
    // 图书目录
    private ImageButton categoryButton;
    private ImageButton bookFontZoomIn;
	// 阅读设置按钮
    private ImageButton bookFontZoomOut;
    private ImageButton bookmarksButton;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    
    /**
     * One listener for font zoom, bookmarks, catalog, page tip and brightness buttons; it
     * dispatches on the view id.
     */
    private ButtonClickListener mClickedListener;
   
    // 阅读界面下方工具条缩放控制条
	// Progress Bar
	/** seekBar进度条 */
    private SeekBar seekBar;
    //EP用缩放控制条
	/** 翻页进度条 */
    private SeekBar seekBarEp;
    
    /**
     * Twin of seekBarEp used in the dark reading mode; setSeekBarVisble shows one of the two, and
     * setSeekBarEp moves both together.
     */
    private SeekBar seekBarEpNight;
    
    // 上边 书籍名，阅读进度等
	/** 顶部工具条 */
    private LinearLayout toolBarTop;
    // 下边 书籍缩号，控制条等
	/** 底部工具条 */
    private LinearLayout toolBarBottom;
    //边框
    private RelativeLayout toolBarBottom_bg;
	/**
	 * Whether the toolbars are meant to be shown; viewToolBar flips it and viewToolBars,
	 * onActionHideToolBar set it before starting the fade animations.
	 */
	private boolean toolBarView = false;

    private TextView textBookName;
    private TextView tvCataTitle;
    private Button localBookLibrary;
    private Button netBookLibrary;
    private ImageButton lightDecreaseButton;
    private ImageButton lightIncreaseButton;    
    // 下方阅读进度显示
    private TextView tvPageNum;
    
    /**
     * The fromType extra; viewBookInfo uses 1 to label the book as read online.
     */
    private int bookFromType;
    
    /**
     * Message codes for handler; INFORULEFILE_DOWNLOAD_FINISHED below is sent as 113 and handled
     * under that literal.
     */
    public static final int LOAD_BOOK_FIRST = 101;	  
	public static final int UPDATE_PAGE_INFO = 102;  
    public static final int VIEW_LOADING_BAR = 104;  // 显示进度条
    public static final int VIEW_ON_DRAW = 105;      // 进行重绘     
    public static final int LOAD_BOOK_ERROR = 106;   // 打开书籍错误
    public static final int VIEW_ON_HINT = 107;
    public static final int RELOAD_NOTE_FILE = 109;
    public static final int UPDATE_PAGE_CURRENT = 110;// 更新页码
    public static final int UPDATE_PDF_NOTE_VIEW = 111;
    public static final int VIEW_TOOLBAR_ALPHAANIMATION = 112;

    /**
     * Values in dp for the EPUB text area; openEpub converts them to pixels with dp2px where it
     * uses them.
     */
    public static final int EPUB_CONTENT_MARGIN_BOTTOM = 40;
    public static final int EPUB_CONTENT_MARGIN_LEFT = 20;
    public static final int EPUB_CONTENT_MARGIN_RIGHT = 20;
    public static final int EPUB_CONTENT_MARGIN_TOP = 45;
    
        
	private ProgressBar loadingImg;
    // 控制亮度
    private View lightnessView;
    /**
     * Holds the vertical brightness slider; setLightness shows it and dismissSetLightnessView
     * hides it.
     */
    private View lightnessToolsView;
    /**
     * Its progress feeds mAlpha as 200 - progress; the light buttons move it in steps of 10,
     * clamped between 1 and its maximum.
     */
    private VerticalSeekBar seekbarLightness;    
    
    // 在PDF下
 	private MuPDFCore mupdfCore;
 	/**
 	 * Path of the book opened through MuPDF; when ssId is null the PDF note file is keyed by an
 	 * MD5 of this path.
 	 */
 	private String mPdfPath;
 	
 	private String searchKey;
	/** pdf 缓存目录 */
 	private String pdfCacheFile;
 	/**
 	 * Bound when the search dialog is first created; the OK button reads it.
 	 */
 	EditText edtSearchKey;
 	/**
 	 * Bound when the go-to-page dialog is first created; mTextWatcher and the OK button read it.
 	 */
 	EditText inputPageNo;
 	
    // 书 目录 相关
    private File catFile;
    /**
     * Filled in getDefaultBookmark when a saved bookmark is found.
     */
    private PageInfo openBookPI;// 所打开书的页
	/** 起始页码 */
    private int startPage;
    /**
     * Screen position where setTouchPageTips places the page popup above the EPUB seek bar.
     */
    private int pointX;
    private int pointY;
    
    /**
     * Ids for showDialog; onCreateDialog builds each dialog by id.
     */
    private static final int DIALOG_BOOK_DETAIL = 1;
    private static final int DIALOG_GOTO_PAGE = 2;
    private static final int DIALOG_READ_MODE = 3;
    private static final int DIALOG_SEARCH_TEXT = 4;
    /**
     * Same value as the literal 113 handled in handler.
     */
    public static final int INFORULEFILE_DOWNLOAD_FINISHED = 113;//书籍权限文件下载完成的handler
    private File infoRuleFile;

	//添加抽样放大缩小监听器
	private View.OnClickListener mZoomIn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mReaderViewEx.zoomIn();			
		}
    };
    
    /**
     * mZoomIn and mZoomOut are attached only in page-view state, where ReaderViewEx does the
     * zooming.
     */
    private View.OnClickListener mZoomOut = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mReaderViewEx.zoomOut();			
		}		
    };

    /**
     * PDF电子笔记
     * 
     */
    private PdfNoteView mPdfNoteView; 
    /**
     * Loaded by initPdfNoteXmlParser and replaced by reloadPdfNoteFile; used only for book types
     * 51, 2 and 100.
     */
    private NoteXmlParserPdf mPdfNoteXmlParser;
    private LinearLayout mNoteColorPaint;
	private LinearLayout mNoteLinePaint;
	/** 笔记工具条 */
    private RelativeLayout mNoteToolsBar;
    private ListView lvNoteLineSizeList;		//线型Popu	
    private ImageButton mNoteColorBtn;    //字体颜色
    private ImageButton mNoteLiberalBtn;	//自由笔
    private ImageButton mNoteTagBtn; 		 //文字
    private ImageButton mNoteLineBtn;		//直线
    private ImageButton mNoteRectBtn;
    private ImageButton mNoteHighLtBtn;
    private ImageButton mNoteUndoBtn;		//返回
	// 标注颜色选颜色按钮
    private ImageButton ibtnRed,ibtnGrn,ibtnBlk,ibtnBlu,ibtnYel; // 笔记颜色
    private ImageButton mZoomInBtn;//放大
    private ImageButton mZoomOutBtn; //缩小
    private ImageButton mReadSettingsBtn; //阅读设置
    private ImageButton mNoteLineSizeBtn;//设置线型
    private ImageButton mNoteListBtn;
    private ImageButton mNoteLinkBtn;
    private ImageButton mNoteActvBtn;
    private ImageButton mNoteCloseBtn;
    /**
     * Rebuilt each time the line-width popup opens, one map with key "lineSize" per entry of
     * lineSizes.
     */
    private List<Map<String,Object>> lineSizeList;
    /**
     * Each popup window is kept so the next tap on its button dismisses it instead of opening a
     * second one.
     */
    private PopupWindow mNoteColorPopupWindow;		//笔记颜色选择Popu
    private PopupWindow mNoteLineSizePopupWindow;  //线型宽度Popu
	/**
	 * Filled with libIds by judgeUserBinding from the same parsed list, so index i of both arrays
	 * refers to the same library; handed to bmManager.setLibInfo.
	 */
	private int[] libBindingNums;
	private int[] libIds;

    /**
     * Filled once when the note list popup is first built, only to tell the popup whether any
     * notes already exist.
     */
    private List<Map<String, Object>> oldNoteList;
 
    /**
     * 是否是以fromJCXT方式进入阅读界面的；true—是；false—否
     */
    private boolean fromOut = false;
    
    /**
     * Root folder for the PDF cache, bundled fonts, per-book folders, catalog files and online
     * caches.
     */
    @Inject
    @Named("homeFolder")
    private File homeFolder;
    /**
     * Folder where downloadCat puts the catalog: the parent folder of a pdz file or the PDG book
     * folder. When unset, homeFolder/ssId is used.
     */
    private String workSpace;
    /**
     * Path of the current user's own note file; NoteHandler case 3 reloads it when switching back
     * from another user's shared notes.
     */
    private String nowUserNotePath;
    /**
     * The application object, used for the bookmark manager and the user database.
     */
    private ReaderApplication ssreader;
    /**
     * Used to read and write the system screen-off timeout.
     */
    private ContentResolver c;
    
	//笔记share_note
	private int share_note = 0;//0为不共享，1为共享
    
	/**
	 * False while another user's shared notes are shown; the note button and PDF long press then
	 * show a hint instead of editing.
	 */
	private boolean isMyNote = true;
	//笔记queryUserName
	private String queryUserName = "";
	/**
	 * Set when the intent carries extra_user_name; the user database is closed and viewBookInfo
	 * shows metaData instead of the stored book.
	 */
	private boolean extraRead=false;
	private String extraUserName="";
	private String extraCloudSvr="";
    
	private long lastZoomTouchUpTime = 0l;

    public static final int CLOUD_OPERATION_EVENT_OPENBOOK = 1;
    public static final int CLOUD_OPERATION_EVENT_CLOSEBOOK = 2;
    public static final int CLOUD_OPERATION_EVENT_NOTE_EDIT_FINISTH = 3;
    public static final int CLOUD_OPERATION_EVENT_QUERY_NOTE_SHARED = 4;
    public static final int CLOUD_OPERATION_EVENT_SHARE_MY_NOTE = 5;
    public static final int CLOUD_OPERATION_EVENT_GET_USER_SHARED_NOTE = 6;
    public static final int CLOUD_OPERATION_EVENT_QUERY_MY_NOTE_SHARED_STATUS = 7;

    /**
     * A new receiver is registered in each onResume and unregistered in the matching onPause.
     */
    private CloudNotifyReceiver rnfReceiver;
    
	//extra config
	private int mExtraPageType = 0;
	/**
	 * With the page type above, taken from the page_type and page_no extras; getDefaultBookmark
	 * jumps there instead of the saved bookmark when both are above 0.
	 */
	private int mExtraPageNo = 0;
    
	/**
	 * Loaded from the ReadModeDayNight setting; setReadModeDayOrNight treats 0 as the light
	 * colours and 1 as the dark colours, and the toolbar icons and seek bars switch on the same
	 * values.
	 */
	private int mReadMode = 0; //0:左右翻页，1：垂直翻页，2：连续翻页
	/**
	 * Set by onReadModeChange and consumed by the next VIEW_ON_DRAW, which then swaps the visible
	 * seek bar.
	 */
	private boolean mReadModeChanged = false;
    
	/****************************** READ NOTE START *************************************/

	//笔记和底层工具栏容器布局
    private NoteContainer mNoteContainer;
	// 标签编辑窗口
    private TagEditor mTagEditor;               //标签修改
    private TagEditorPdf mTagEditorPdf;   
	//笔记显示控制视图
    private NoteView mNoteView;  
	/** 翻页模式下的笔记视图 */
    private NoteDrawView mNoteViewEp;
    /** 电子笔记容器 */
    private NotePopViewContainer mNotePopViewContainer;  
	//PopupWindow
    private NoteListPopupWindow mNoteListPopupWindow;    //list显示笔记
	/**
	 * Whether notes are displayed; onNotifyMessage toggles it and viewNote applies it to both note
	 * views.
	 */
	private boolean mViewNote = true;
    /**
     * Saved EPUB position loaded in readEpubBook; getDefaultBookmark uses it for book types 101
     * and 102 and reads a fresh one from bookmarkMgr for the others.
     */
    private Map<String, Object> mapDefaultBookmark;   
    private PdgParserEx parser;
    private pdzParser  pdfparser;
    private EpubParser epubParser;
    private NoteXmlParser mNoteXmlParser;

    /**
     * Per-type file counts and the lowest and highest body page numbers of a PDG folder, filled by
     * getPdgInfo.
     */
    private PdgInfo pdgInfo;
    /**
     * Maps the row index of each page-type row in the catalog to its page type number; getPageType
     * fills it and GetCatalog reads it.
     */
    private HashMap<Integer, Integer> validPageType;
	/** 电子书页面数量HashMap */
    private HashMap<Integer, Integer> pageInfo;
	/** 自定义提示信息框 */
    private TrianglePopWindow trianglePopWindow;
    /**
     * 打开的书的电子笔记MD5值
     */
    private String openBookNoteMd5;
    
    //epub字体相关
	// 默认字体
    private String mFontName;//软件本身字体名称
    private String mFontNameEng;//软件本身字体名称
	/**
	 * Last zoom result set by showZoomFontHint: 1 or -1 at the largest or smallest size, 100 or
	 * -100 after a normal step; the settings popup uses it to enable its zoom buttons.
	 */
	private int mZoomFontState = 100; //抽样放大字体比例
    private String mFontFilePath;//软件本身字体路径
    private String mFontFilePathEng;//软件本身字体路径
	//记录原始系统屏幕亮屏时间
	private int oldScreenTimeout = -1;
	/**
	 * 0 leaves the system timeout alone; 1, 2 and 3 apply 5, 10 and 30 minutes; 100 writes -1.
	 */
	private int mScreenCloseMode = 0;

	/**
	 * Book id as text. It stays null for books opened by file path without the fromJCXT extra;
	 * bookmarks and recent-read records are then skipped and note files are keyed by a path hash
	 * instead.
	 */
	private String ssId = null;
    
	/**
	 * Stops any running page download, then returns to the bookshelf with CLEAR_TOP and finishes
	 * this activity.
	 */
	private View.OnClickListener mLocalBookLibraryListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopDownload();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent.setClass(ReaderEx.this, BookShelf.class));
			finish();
		}
	};
	/**
	 * Same as the local library button but returns to MainActivity.
	 */
	private View.OnClickListener mNetBookLibraryListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopDownload();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent.setClass(ReaderEx.this, MainActivity.class));
			finish();
		}
	};
    
	/**
	 * In curl state a previous-page button press is simulated as a tap just left of the first
	 * quarter and just below two thirds of the height: on 768x1024 the touch lands at (191, 683).
	 * Nothing happens while a zoom gesture is active.
	 */
	private View.OnClickListener mPrevPage = new View.OnClickListener() {
		public void onClick(View v) {
			if (mState == 0) {
				mTagEditor.setVisibility(View.GONE);
				mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
				mReaderViewEx.moveToPrevious();
				mReaderViewEx.requestLayout();
			} else if (mState == 1 && !mInputProcessorCurl.getZoomGesture()) {
				// The touch begins at the left edge at the bottom, which the curl view reads as a
				// backward curl.
				mCurlView.setTouchBegin(1, bgHeight);
				mCurlView.onSingleTapConfirmed(null, bgWidth / 4 - 1,
						bgHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(bgWidth / 4 - 1, bgHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	};
	/**
	 * The next-page simulation taps near three quarters of the width: on 768x1024 at (574, 683),
	 * starting from the bottom-right corner.
	 */
	private View.OnClickListener mNextPage = new View.OnClickListener() {
		public void onClick(View v) {
			if (mState == 0) {
				mTagEditor.setVisibility(View.GONE);
				mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
				mReaderViewEx.moveToNext();
				mReaderViewEx.requestLayout();
			} else if (mState == 1 && !mInputProcessorCurl.getZoomGesture()) {
				mCurlView.setTouchBegin(bgWidth, bgHeight);
				mCurlView.onSingleTapConfirmed(null, bgWidth / 4 * 3 - 2,
						bgHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(bgWidth / 4 * 3 - 2, bgHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	};
	
	/**
	 * Lets ReaderViewEx open the go-to-page dialog.
	 */
	private ReaderViewEx.OnGoToPageListener gotoPageListener = new ReaderViewEx.OnGoToPageListener() {

		@Override
		public void showGotoPageDialog() {
			showDialog(DIALOG_GOTO_PAGE);
		}
	};
    
	/**
	 * Handles every note-toolbar button by view id; each tool choice saves its style number (1
	 * highlight, 2 tag, 3 line, 4 rectangle, 5 free line, 6 link) so setNoteConfig can restore it.
	 */
	private View.OnClickListener mNoteListener = new View.OnClickListener() {
		// Pen widths offered in the width popup; the row position indexes this array.
		private int[] lineSizes = { 2, 5, 10 };

		@Override
		public void onClick(View btn) {
			int id = btn.getId();
			// Editing is refused while another user's notes are shown. Otherwise the note view
			// gets a fresh overlay bitmap, the top toolbar gives way to the note tools, and the
			// last used style, colour and width are restored.
			if (id == R.id.go_note_button) {
				if (!isMyNote) {
					Toast.makeText(ReaderEx.this,
							R.string.switch_note_tip, Toast.LENGTH_SHORT)
							.show();
				} else {
					mNoteView.setVisibility(View.VISIBLE);
					mNoteView.createOverlayBitmap();
					toolBarTop.setVisibility(View.GONE);
					mNoteToolsBar.setVisibility(View.VISIBLE);
					mNoteView.mTagEditor.mTagText.setEnabled(true);
					setNoteConfig();
					mNoteContainer.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.mNoteCloseBtn) {
				// Leaving note mode also resets mNoteStyle to 0, which is what onBackPressed
				// checks.
				noteCompleted();

			} else if (id == R.id.mNoteUndoBtn) {
				// Undo goes to the container, and the exact-trace state of the note view is
				// cleared after it as after every tool change.
				mNoteContainer.undo();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteLine) {
				StatWrapper.onAnnoLine(ReaderEx.this);
				noteLineBtnSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteLiberalLine) {
				
				StatWrapper.onAnnoLibreralLine(ReaderEx.this);
				noteLiberalLineSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteRect) {
				StatWrapper.onAnnoHighLight(ReaderEx.this);
				noteRectSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteLink) {
				noteLinkSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteTag) {
				StatWrapper.onAnnoNote(ReaderEx.this);
				noteTagSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteHighLt) {
				StatWrapper.onAnnoBrush(ReaderEx.this);
				noteHighLtSelected();
				mNoteView.clearExactModel();
			} else if (id == R.id.mNoteColor) {
				StatWrapper.onAnnoChangeColor(ReaderEx.this);
				showNoteColorPopup(btn);
			} else if (id == R.id.mNoteLineSize) {
				StatWrapper.onAnnoChangeLine(ReaderEx.this);
				showNoteLineSizePopup(btn);
			}
		}

		// A stored 0 means nothing was saved yet, so the defaults are the line tool, blue and the
		// middle width 5; each default is then saved by its select method.
		private void setNoteConfig() {
			int noteStyle = GetConfig("noteStyle");
			if (noteStyle != 0) {
				switch (noteStyle) {
				case 1:
					noteHighLtSelected();
					break;
				case 2:
					noteTagSelected();
					break;
				case 3:
					noteLineBtnSelected();
					break;
				case 4:
					noteRectSelected();
					break;
				case 5:
					noteLiberalLineSelected();
					break;
				case 6:
					noteLinkSelected();
					break;
				}
				
			} else {
				noteLineBtnSelected();
			}

			int noteColor = GetConfig("noteColor");
			if (noteColor != 0) {
				setNoteColorSelected(noteColor);
			} else {
				noteColorBluSelected();
			}

			int noteLineSize = GetConfig("noteLineSize");
			if (noteLineSize != 0) {
				setNoteLineSize(noteLineSize);
			} else {
				noteDefaultLineSize();
			}
		}

		// Highlight uses a square-capped stroke of fixed width 20 and hides the width panel, since
		// the chosen width does not apply.
		private void noteHighLtSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteView.paintChooser(Paint.Style.STROKE, Cap.SQUARE,20);
			mNoteView.mNoteStyle = 1;
			mNoteHighLtBtn
					.setImageResource(R.drawable.note_highlt_down);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", 1);
		}

		// The tag tool changes no paint settings; it only marks the style and button.
		private void noteTagSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteView.mNoteStyle = 2;
			mNoteTagBtn.setImageResource(R.drawable.note_tag_down);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", 2);
		}

		// Link and rectangle tools keep the current pen width but hide the width panel.
		private void noteLinkSelected() {
			setBtnsDefaultBg();
			mNoteLinkBtn.setImageResource(R.drawable.note_link_down);
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.GONE);
			mNoteView.paintChooser(Paint.Style.STROKE,Cap.ROUND,mNoteView.getmPenWidth());
			mNoteView.mNoteStyle = 6;
			SaveConfig("noteStyle", 6);
		}

		// Rectangles are filled rather than stroked.
		private void noteRectSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteView.paintChooser(Paint.Style.FILL,Cap.ROUND,mNoteView.getmPenWidth());
			mNoteView.mNoteStyle = 4;
			mNoteRectBtn
					.setImageResource(R.drawable.note_rect_down);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", 4);
		}

		// The free line tool shows the width panel because its stroke uses the chosen width.
		private void noteLiberalLineSelected() {
			mNoteLinePaint.setVisibility(View.VISIBLE);
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.VISIBLE);
			mNoteView.paintChooser(Paint.Style.STROKE,Cap.ROUND,mNoteView.getmPenWidth());
			mNoteView.mNoteStyle = 5;
			mNoteLiberalBtn.setImageResource(R.drawable.note_freeline_down);
			SaveConfig("noteStyle", 5);
			
		}

		// Tapping the colour button while the popup shows dismisses it; otherwise a new popup and
		// new swatch buttons are created each time.
		private void showNoteColorPopup(View v) {
			if (mNoteColorPopupWindow != null
					&& mNoteColorPopupWindow.isShowing()) {
				mNoteColorPopupWindow.dismiss();
			} else {
				LayoutInflater factory = LayoutInflater.from(ReaderEx.this);
				final View colorDlgView = factory.inflate(
						R.layout.book_note_color_dlg, null);
				ibtnRed = (ImageButton) colorDlgView
						.findViewById(R.id.mNoteColorDlgToRed);
				ibtnRed.setBackgroundColor(Color.RED);
				ibtnYel = (ImageButton) colorDlgView
						.findViewById(R.id.mNoteColorDlgToYel);
				ibtnBlu = (ImageButton) colorDlgView
						.findViewById(R.id.mNoteColorDlgToBlu);
				ibtnGrn = (ImageButton) colorDlgView
						.findViewById(R.id.mNoteColorDlgToGrn);
				ibtnBlk = (ImageButton) colorDlgView
						.findViewById(R.id.mNoteColorDlgToBlk);
				NoteColorBtnListener ibtnListener = new NoteColorBtnListener();
				ibtnBlk.setOnClickListener(ibtnListener);
				ibtnRed.setOnClickListener(ibtnListener);
				ibtnBlu.setOnClickListener(ibtnListener);
				ibtnGrn.setOnClickListener(ibtnListener);
				ibtnYel.setOnClickListener(ibtnListener);
				mNoteColorPopupWindow = new PopupWindow(colorDlgView,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				// A background drawable is set so the popup can be dismissed from outside; its
				// alpha byte is zero, so nothing shows.
				ColorDrawable dw = new ColorDrawable(0x000a7b15);
				mNoteColorPopupWindow.setBackgroundDrawable(dw);
				mNoteColorPopupWindow.setFocusable(true);

				mNoteColorPopupWindow.showAsDropDown(v);
			}
		}

		// Restores every swatch to its plain colour before the chosen one gets the outlined
		// background.
		private void setColorDefaultBgP() {
			ibtnBlk.setBackgroundColor(Color.BLACK);
			ibtnRed.setBackgroundColor(Color.RED);
			ibtnYel.setBackgroundColor(Color.YELLOW);
			ibtnGrn.setBackgroundColor(Color.GREEN);
			ibtnBlu.setBackgroundColor(Color.BLUE);
		}

		// Colours are stored with 0x80 in the alpha byte so strokes are half transparent, while
		// the toolbar button shows the colour opaque: green 0x8035ff43 becomes 0xff35ff43 after
		// OR-ing 0xff000000.
		class NoteColorBtnListener implements View.OnClickListener {

			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				setColorDefaultBgP();
				// An unmatched id keeps red.
				int color = 0x80ff0000; //item selected color;
				if (R.id.mNoteColorDlgToRed == id) {
					ibtnRed.setBackgroundResource(R.drawable.stocke_red_bg_xml);
					color = 0x80ff0000;
				} else if (R.id.mNoteColorDlgToGrn == id) {
					ibtnGrn.setBackgroundResource(R.drawable.stocke_grn_bg_xml);
					color = 0x8035ff43;
				} else if (R.id.mNoteColorDlgToBlu == id) {
					ibtnBlu.setBackgroundResource(R.drawable.stocke_blue_bg_xml);
					color = 0x800000ff;
				} else if (R.id.mNoteColorDlgToBlk == id) {
					ibtnBlk.setBackgroundResource(R.drawable.stocke_blk_bg_xml);
					color = 0x80000000;
				} else if (R.id.mNoteColorDlgToYel == id) {
					ibtnYel.setBackgroundResource(R.drawable.stocke_yel_bg_xml);
					color = 0x80ffff00;
				}
				mNoteColorBtn.setBackgroundColor(0xff000000 | color);
				mNoteView.mColorStyle = color;
				mNoteView.mPaint.setColor(color);
				SaveConfig("noteColor", color);
				if (mNoteColorPopupWindow != null&& mNoteColorPopupWindow.isShowing()) {
					mNoteColorPopupWindow.dismiss();
				}
				// Redraws the exact-trace points so an open selection shows the new colour.
				mNoteView.redrawExactPoint();
			}

		}

		// Toggles like the colour popup; the list rows are rebuilt from lineSizes on each opening.
		private void showNoteLineSizePopup(View v) {
			Context mContext = ReaderEx.this;
			if (mNoteLineSizePopupWindow == null
					|| !mNoteLineSizePopupWindow.isShowing()) {
				LayoutInflater factory = LayoutInflater.from(mContext);

				final View lineSizeDlgView = factory.inflate(
						R.layout.book_note_line_size_dlg, null);
				lvNoteLineSizeList = (ListView) lineSizeDlgView
						.findViewById(R.id.note_line_size_list);

				lineSizeList = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < lineSizes.length; i++) {
					Map<String, Object> line = new HashMap<String, Object>();
					line.put("lineSize", lineSizes[i]);
					lineSizeList.add(line);
				}
				BookNoteLineSizeAdapter adapter = new BookNoteLineSizeAdapter(
						ReaderEx.this, lineSizeList);
				lvNoteLineSizeList.setAdapter(adapter);
				
				lvNoteLineSizeList
						.setOnItemClickListener(new NoteLineSizeItemClickListener());

				mNoteLineSizePopupWindow = new PopupWindow(lineSizeDlgView,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				ColorDrawable dw = new ColorDrawable(0x000a7b15);
				mNoteLineSizePopupWindow.setBackgroundDrawable(dw);
				mNoteLineSizePopupWindow.setFocusable(true);

				mNoteLineSizePopupWindow.showAsDropDown(v);

			} else {
				mNoteLineSizePopupWindow.dismiss();
			}
		}

		class NoteLineSizeItemClickListener implements AdapterView.OnItemClickListener {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0, 1 and 2 set widths 2, 5 and 10 and pick the matching button icon.
				mNoteView.setmPenWidth(lineSizes[position]);
				if (position == 0) {
					mNoteLineSizeBtn
							.setBackgroundResource(R.drawable.note_line_size1);
				} else if (position == 1) {
					mNoteLineSizeBtn
							.setBackgroundResource(R.drawable.note_line_size2);
				} else if (position == 2) {
					mNoteLineSizeBtn
							.setBackgroundResource(R.drawable.note_line_size3);
				}
				
				SaveConfig("noteLineSize", lineSizes[position]);
				mNoteLineSizePopupWindow.dismiss();
				mNoteView.redrawExactPoint();
				
			}
		}

		// Restores a saved colour without saving it again.
		private void setNoteColorSelected(int color) {
			mNoteColorBtn.setBackgroundColor(0xff000000 | color);
			mNoteView.mColorStyle = color;
			mNoteView.mPaint.setColor(color);
		}

		// Default colour; saved so it becomes the stored choice.
		private void noteColorBluSelected() {
			mNoteColorBtn.setBackgroundColor(Color.BLUE);
			mNoteView.mColorStyle = 0x800000ff;
			mNoteView.mPaint.setColor(0x800000ff);
			SaveConfig("noteColor", 0x800000ff);
		}

		@SuppressWarnings("unused")
		private void noteColorRedSelected() {
			mNoteColorBtn.setBackgroundColor(Color.RED);
			mNoteView.mColorStyle = 0x80ff0000;
			mNoteView.mPaint.setColor(0x80ff0000);
		}

		// Default width is lineSizes[1], which is 5.
		private void noteDefaultLineSize() {
			mNoteView.setmPenWidth(lineSizes[1]);
			mNoteLineSizeBtn
					.setBackgroundResource(R.drawable.note_line_size2);
			SaveConfig("noteLineSize", lineSizes[1]);
		}

		// Any stored width other than 2 or 5, including 10, gets the third icon.
		private void setNoteLineSize(int size) {
			mNoteView.setmPenWidth(size);
			if (size == lineSizes[0]) {
				mNoteLineSizeBtn
						.setBackgroundResource(R.drawable.note_line_size1);
			} else if (size == lineSizes[1]) {
				mNoteLineSizeBtn
						.setBackgroundResource(R.drawable.note_line_size2);
			} else {
				mNoteLineSizeBtn
						.setBackgroundResource(R.drawable.note_line_size3);
			}
		}

		// The width panel is made visible both before and after the button reset.
		private void noteLineBtnSelected() {
			mNoteLinePaint.setVisibility(View.VISIBLE);
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.VISIBLE);
			mNoteView.paintChooser(Paint.Style.STROKE,Cap.ROUND,mNoteView.getmPenWidth());
			mNoteView.mNoteStyle = 3;
			mNoteLineBtn.setImageResource(R.drawable.note_line_down);
			SaveConfig("noteStyle", 3);
		}

		// Puts every tool button back to its plain icon so only the newly selected tool shows as
		// pressed.
		private void setBtnsDefaultBg() {
			mNoteLineBtn.setImageResource(R.drawable.note_line);
			mNoteHighLtBtn.setImageResource(R.drawable.note_highlt);
			mNoteRectBtn.setImageResource(R.drawable.note_rect);
			mNoteTagBtn.setImageResource(R.drawable.note_tag);
			mNoteLiberalBtn.setImageResource(R.drawable.note_freeline);
			mNoteLinkBtn.setImageResource(R.drawable.note_link);
		}
	};
	/**
	 * The popup is built once per activity; its share flag, book type and PDF note view are fixed
	 * at that moment, while the user name is refreshed on every tap.
	 */
	private View.OnClickListener mNoteListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mNoteListPopupWindow == null) {
				mNoteListPopupWindow = new NoteListPopupWindow(ReaderEx.this,noteHandler,mNoteXmlParser);
                mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
				mNoteListPopupWindow.setNoteShared(share_note == 1);
				mNoteListPopupWindow.setBookType(mBookType);
				mNoteListPopupWindow.setPdfNoteView(mPdfNoteView);
                oldNoteList = new ArrayList<Map<String, Object>>();
				mNoteXmlParser.getNoteList(oldNoteList, null);
				// Only tells the popup whether the NoteXmlParser already holds notes.
				if(oldNoteList != null && oldNoteList.size()>0) {
					mNoteListPopupWindow.setHasOldNote(true);
				}
			}
			//统计笔记列表的使用情况
			StatWrapper.onAnnoList(ReaderEx.this);
			String userName = UsersUtil.getCurUserName();
			mNoteListPopupWindow.setReaderViewActionListener(ReaderEx.this);
			mNoteListPopupWindow.setUserName(userName);
			// The share button is shown only for a non-empty user name other than "unRegister".
			if(userName != null && userName.length() > 0 && !userName.equalsIgnoreCase("unRegister")){
				mNoteListPopupWindow.showShareMyNoteButton(View.VISIBLE);
			} else {
				mNoteListPopupWindow.showShareMyNoteButton(View.GONE);
			}
			mNoteListPopupWindow.showNoteList(v);
		}
	};
	
	/**
	 * Keeps the go-to-page field within 1..mTotalPage while typing by deleting the character just
	 * before the cursor when the number leaves that range.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		private int editStart;
		private int editEnd;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			if (s != null) {
				editStart = inputPageNo.getSelectionStart();
				editEnd = inputPageNo.getSelectionEnd();

				String tempValue = s.toString().trim();
				if (tempValue != null && tempValue.length() > 0) {
					int pageNo = Integer.parseInt(tempValue);
					if (pageNo > mTotalPage || pageNo <= 0) {
						// With mTotalPage 120, typing 5 after "12" gives 125, so the 5 is removed
						// and "12" stays.
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						inputPageNo.setText(s);
						inputPageNo.setSelection(tempSelection);
						Toast.makeText(
								ReaderEx.this,
								getString(R.string.input_page_no_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	};
	
    /**
     * 设置阅读模式相关的监听事件
     */
	private View.OnClickListener mReadSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showReadSettingsView(v);
		}
	};
	

	/******************************* READ NOTE END ***************************************/

    private class SizeChangedObserver implements
            CurlView.SizeChangedObserver {
        /**
         * Both orientations use curl view mode 1 with near-zero margins; the EPUB layout size is
         * then recomputed from the new surface size.
         */
        @Override
        public void onSizeChanged(int w, int h) {
            if (w > h) {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
            } else {
                mCurlView.setViewMode(1);
                mCurlView.setMargins(0.00001f, 0.00001f, 0.00001f, 0.00001f);
            }
            setEpubOutputSize(w, h);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderApplication app = (ReaderApplication) this.getApplication();
        app.addActivity(this);
        screenWidth = BaseDisplayUtil.getScreenWidthInPx(this);
        screenHeight = BaseDisplayUtil.getScreenHeightInPx(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reader_ex);
        // Reads the saved mode and may lock the orientation before any view is laid out.
        initConfig();
        initMember();
        injectViews();
        initSetPar();
        initListener();
        // Page-view state also builds a BitmapProvider, because the EPUB toolbar layout code reads
        // its margins.
        if (mState == 0) {
            mZoomInBtn.setOnClickListener(mZoomIn);
            mZoomOutBtn.setOnClickListener(mZoomOut);
            initSlipMember();
            mBitmapProvider = new BitmapProvider(this);
            mBitmapProvider.setActionListener(this);
            mBitmapProvider.setBitmapManager(bmManager);
            // The provider gets the screen size minus one pixel in each direction.
            mBitmapProvider.setScreenSize(bgWidth - 1, bgHeight - 1);
            setBookSideBitmap(mReadMode);
        }
        // Curl state hides the picture zoom buttons; font zoom is used instead.
        if (mState == 1) {
            mZoomInBtn.setVisibility(View.GONE);
            mZoomOutBtn.setVisibility(View.GONE);
            initCurlMember();
        }
        setReadViewVisibility();
        // Restores the saved dimming level.
        mAlpha = GetConfig("Alpha");
        lightnessView.getBackground().setAlpha(mAlpha);
        sendInitialMessage();
    }

    /**
     * The activity itself listens to all three seek bars; onStopTrackingTouch reads the progress
     * from whichever bar fired.
     */
    private void initListener() {
        mReaderViewEx.setActionListener(this);
        mReaderViewEx.setGoToPageListener(gotoPageListener);

        mNoteActvBtn.setOnClickListener(mNoteListener);
        mNoteCloseBtn.setOnClickListener(mNoteListener);
        mNoteLineBtn.setOnClickListener(mNoteListener);
        mNoteHighLtBtn.setOnClickListener(mNoteListener);
        mNoteRectBtn.setOnClickListener(mNoteListener);
        mNoteTagBtn.setOnClickListener(mNoteListener);
        mNoteColorBtn.setOnClickListener(mNoteListener);
        mNoteLiberalBtn.setOnClickListener(mNoteListener);
        mNoteLineSizeBtn.setOnClickListener(mNoteListener);
        mNoteUndoBtn.setOnClickListener(mNoteListener);
        mNoteLinkBtn.setOnClickListener(mNoteListener);
        mNoteListBtn.setOnClickListener(mNoteListListener);

        // These calls need the views found in injectViews.
        seekBar.setOnSeekBarChangeListener(this);
        seekBarEp.setOnSeekBarChangeListener(this);
        seekBarEpNight.setOnSeekBarChangeListener(this);

        bookmarksButton.setOnClickListener(mClickedListener);
        categoryButton.setOnClickListener(mClickedListener);

        netBookLibrary.setOnClickListener(mNetBookLibraryListener);
        localBookLibrary.setOnClickListener(mLocalBookLibraryListener);

        prevPageButton.setOnClickListener(mPrevPage);
        nextPageButton.setOnClickListener(mNextPage);

        lightIncreaseButton.setOnClickListener(mClickedListener);
        lightDecreaseButton.setOnClickListener(mClickedListener);
        readPageTip.setOnClickListener(mClickedListener);
    }

    /**
     * Links the note editor, note view, container and popup container to each other in both
     * directions, and gives the PDF note view the same bitmap manager that renders the pages.
     */
    private void initSetPar() {

        mTagEditor.setNoteContainer(mNoteContainer);
        mTagEditor.setNotePopViewContainer(mNotePopViewContainer);
        mTagEditor.setNoteView(mNoteView);

        mNoteView.setTagEditor(mTagEditor);
        mNoteView.setNoteContainer(mNoteContainer);
        mNoteView.setNotePopViewContainer(mNotePopViewContainer);

        // The container controls the bottom toolbar when notes are edited.
        mNoteContainer.mToolBarBottom = toolBarBottom;

        mTagEditorPdf.setPdfNoteView(mPdfNoteView);
        mPdfNoteView.setBitmapManager(bmManager);
        mPdfNoteView.setTagEditor(mTagEditorPdf);
        mPdfNoteView.setNotePopViewContainer(mNotePopViewContainer);
        mNoteViewEp.setReadModel(mState);
        mNoteViewEp.setActionListener(this);

        mNoteView.setmNoteHandler(noteHandler);

        // The page renderer and the page view both start from the static screen size set in
        // onCreate.
        bmManager.updateScreenInfo(screenWidth, screenHeight);
        mReaderViewEx.setBitmapManager(bmManager);
        mReaderViewEx.setScreenWH(screenWidth, screenHeight);

        mReadSettingsBtn.setOnClickListener(mReadSettingsClickListener);
    }

    /**
     * State rules: books whose bookInfo has bookType 1, 4 or 5 read ReadModeEp, where a stored 0
     * means curl (1) and anything else page view (0); other books use ReadMode directly. An EPUB
     * with no saved ReadModeEp gets the default 1 and so opens in page view.
     */
    private void initConfig() {
        mState = 0;
        // Read before the try so it exists even if the timeout setting is missing;
        // oldScreenTimeout then stays -1 and no timeout is ever written.
        int mode = getConfigOfKey("ReadMode");
        try {
            c = getContentResolver();
            oldScreenTimeout = Settings.System.getInt(c,
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            Log.d("ReaderEx", "Error getting old screen timeout");
        }
        mScreenCloseMode = getConfigOfKey("ScreenCloseMode");
        mReadMode = getConfigOfKey("ReadModeDayNight");

        // A missing bookInfo extra leaves mState as the ReadMode setting unless the view-intent
        // check below applies.
        Intent intentParent = getIntent();
        Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");

        if (bookInfo != null && (bookInfo.bookType == 1
                || bookInfo.bookType == 4
                || bookInfo.bookType == 5)) {
            mode = getConfigOfKey("ReadModeEp");
            if (mode == 0)
                mState = 1;
            else if (mode == 1)
                mState = 0;
            if (mState == 1)
                mDrawToolbarInPage = true;
        } else
            mState = mode;

        // Books opened by a .epub or .txt path follow the same ReadModeEp rule, but
        // mDrawToolbarInPage is not turned on for them here.
        String action = intentParent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String bookPath = Uri.decode(intentParent.getDataString());
            if (bookPath.endsWith(".epub") || bookPath.endsWith(".txt")) {
                mode = getConfigOfKey("ReadModeEp");
                if (mode == 0)
                    mState = 1;
                else if (mode == 1)
                    mState = 0;
            }
        }

        // The portrait lock applies only when a bookInfo extra is present and the book is in curl
        // state, or in page view with an EPUB-type book.
        if (bookInfo != null
                && (mState == 1 || (mState == 0 && (bookInfo.bookType == 1
                        || bookInfo.bookType == 4
                        || bookInfo.bookType == 5)))) {
            // sensorPortrait exists from API 9. Older systems choose between fixed portrait and
            // sensorPortrait based on the current display rotation.
            if (BaseUtil.getSDKVersionNumber() > 8) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                int orientation = getOrientation(this);
                // Rotations 0, 1 and 3 get fixed portrait. Rotation 2, the 180-degree case, gets
                // sensorPortrait.
                if (orientation == 0 || orientation == 1 || orientation == 3)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (orientation == 2)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    /**
     * Display.getOrientation returns the rotation index, 0 to 3.
     */
    @SuppressWarnings("deprecation")
    private static int getOrientation(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getOrientation();
    }

    /**
     * In page-view state the container only needs the note view.
     */
    private void initSlipMember() {
        mNoteContainer.setmNoteView(mNoteView);
    }

    /**
     * mCurlView is looked up only here, so it stays null in page-view state, which is why several
     * helpers check it for null.
     */
    private void initCurlMember() {
        mCurlView = (CurlView) findViewById(R.id.curl);
        mNoteContainer.setmNoteView(mNoteView);

        bookFontZoomIn.setOnClickListener(mClickedListener);
        bookFontZoomOut.setOnClickListener(mClickedListener);

        mInputProcessorCurl = new GridInputProcessorCurl(this, mCurlView);
        mInputProcessorCurl.setActionListener(this);
        mInputProcessorCurl.setFromType(0);
        mBitmapProvider = new BitmapProvider(this);
        mBitmapProvider.setActionListener(this);
        mBitmapProvider.setBitmapManager(bmManager);
        mBitmapProvider.setScreenSize(bgWidth - 1, bgHeight - 1);

        mCurlView.setBitmapProvider(mBitmapProvider);
        mCurlView.setSizeChangedObserver(new SizeChangedObserver());
        // The last page does not curl away.
        mCurlView.setAllowLastPageCurl(false);
        mCurlView.setBackgroundColor(Color.WHITE);
        setBookSideBitmap(mReadMode);
        mNoteViewEp.setNoteProvider(mBitmapProvider);
    }

    /**
     * Clears all four side backgrounds of the provider whatever mode is passed.
     */
    private void setBookSideBitmap(int mode) {
        mBitmapProvider.setBackgroundLeft(null);
        mBitmapProvider.setBackgroundRight(null);
        mBitmapProvider.setBackgroundTop(null);
        mBitmapProvider.setBackgroundBottom(null);
    }

    /**
     * Non-EPUB books get the bookmark and note buttons and the plain seek bar; EPUB and TXT books
     * lose the note buttons and use the EPUB seek bars styled for the day or night mode. It runs
     * again from loadTotalPageThread once counting ends.
     */
    private void initViewButton() {
        Log.i("ReaderEx", "initViewButton");
        if (mBookType != 101 && mBookType != 102) {
            bookmarksButton.setVisibility(View.VISIBLE);
            mNoteListBtn.setVisibility(View.VISIBLE);
            mNoteActvBtn.setVisibility(View.VISIBLE);
            bookFontZoomIn.setVisibility(View.GONE);
            bookFontZoomOut.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            seekBarEp.setVisibility(View.GONE);
            seekBarEpNight.setVisibility(View.GONE);
        } else {
            bookmarksButton.setVisibility(View.VISIBLE);
            mNoteListBtn.setVisibility(View.GONE);
            mNoteActvBtn.setVisibility(View.GONE);
            // Curl state hides the library and page buttons and shows the settings button.
            if (mState == 1) {
                bookFontZoomIn.setVisibility(View.GONE);
                bookFontZoomOut.setVisibility(View.GONE);
                mReadSettingsBtn.setVisibility(View.VISIBLE);
                localBookLibrary.setVisibility(View.GONE);
                netBookLibrary.setVisibility(View.GONE);
                prevPageButton.setVisibility(View.GONE);
                nextPageButton.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                setSeekBarVisble(mReadMode);
                setBottomBarStyle(mReadMode);
            } else {
                bookFontZoomIn.setVisibility(View.GONE);
                bookFontZoomOut.setVisibility(View.GONE);
                mZoomInBtn.setVisibility(View.GONE);
                mZoomOutBtn.setVisibility(View.GONE);
                localBookLibrary.setVisibility(View.GONE);
                netBookLibrary.setVisibility(View.GONE);
                prevPageButton.setVisibility(View.GONE);
                nextPageButton.setVisibility(View.GONE);
                readPageTip.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                setSeekBarVisble(mReadMode);
                setBottomBarStyle(mReadMode);
                setImageButtonBmpNullCurl(false);
            }
        }

    }

    /**
     * Converts the fixed dp sizes to pixels for the three top buttons.
     */
    private void setButtonLayout() {
        ViewGroup.LayoutParams params1 = bookmarksButton.getLayoutParams();
        params1.height = BaseDisplayUtil.dp2px(this, 36.0f);
        params1.width = BaseDisplayUtil.dp2px(this, 40.0f);
        bookmarksButton.setLayoutParams(params1);
        bookmarksButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ViewGroup.LayoutParams params2 = mReadSettingsBtn.getLayoutParams();
        params2.height = BaseDisplayUtil.dp2px(this, 36.0f);
        params2.width = BaseDisplayUtil.dp2px(this, 40.0f);
        mReadSettingsBtn.setLayoutParams(params2);
        mReadSettingsBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ViewGroup.LayoutParams params3 = categoryButton.getLayoutParams();
        params3.height = BaseDisplayUtil.dp2px(this, 30.0f);
        params3.width = BaseDisplayUtil.dp2px(this, 40.0f);
        categoryButton.setLayoutParams(params3);
        categoryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Only EPUB and TXT books get the new icons and margins; the margins follow the provider's
     * right bitmap margin, and style 1 uses an inset of 12 instead of 14.
     */
    private void setTopButtonMargins(int style) {
        if (mBookType == 101 || mBookType == 102) {
            int margin1 = 14;
            if (style == 1) {
                margin1 = 12;
            }
            bookmarksButton.setImageResource(R.drawable.go_bookmarks_button_new);
            mReadSettingsBtn.setImageResource(R.drawable.btn_read_settings_new);
            categoryButton.setImageResource(R.drawable.go_category_button_new);
            setButtonLayout();
            int rightMargin1 = 0;
            int leftMargin2 = -13;
            ViewGroup.MarginLayoutParams paramsButton1 = (ViewGroup.MarginLayoutParams) bookmarksButton
                    .getLayoutParams();
            // With a right bitmap margin of 10 and style 0, the bookmarks button gets 10 + 20 - 14
            // - 0 = 16 and the catalog button 10 + 20 - 14 + 13 = 29.
            paramsButton1.rightMargin = mBitmapProvider.getBmpMarginRight() + 20 - margin1 - rightMargin1;
            ViewGroup.MarginLayoutParams paramsButton2 = (ViewGroup.MarginLayoutParams) categoryButton
                    .getLayoutParams();
            paramsButton2.leftMargin = mBitmapProvider.getBmpMarginRight() + 20 - margin1 - leftMargin2;
        }
    }

    /**
     * Lines the EPUB seek bars up with the page edges: each side gets the provider's right bitmap
     * margin plus 20dp, and both bars share the same layout parameters object.
     */
    private void setBottomBarStyle(int style) {
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) seekBarEp
                .getLayoutParams();
        setTopButtonMargins(style);
        toolBarTop.setBackgroundResource(0);

        int bg_Margin = mBitmapProvider.getBmpMarginRight() + BaseDisplayUtil.dp2px(this, 20.0f);
        mp.rightMargin = bg_Margin;
        mp.leftMargin = bg_Margin;

        ViewGroup.MarginLayoutParams bottombar = (ViewGroup.MarginLayoutParams) toolBarBottom
                .getLayoutParams();
        // Applied as a pixel value as written.
        int bottombarHeight = 34;
        bottombar.bottomMargin = bottombarHeight;
        Log.i("wsg", "toolBarBottom : " + BaseDisplayUtil.dp2px(this, bottombarHeight));
        seekBarEp.setLayoutParams(mp);
        seekBarEpNight.setLayoutParams(mp);
        if (toolBarBottom_bg != null) {
            toolBarBottom_bg.setBackgroundResource(0);
        }

    }

    /**
     * Only EPUB and TXT books switch bars; style 0 shows the day bar and 1 the night bar, and
     * other values leave both unchanged.
     */
    private void setSeekBarVisble(int style) {
        if (mBookType == 101 || mBookType == 102) {
            if (style == 0) {
                seekBarEp.setVisibility(View.VISIBLE);
                seekBarEpNight.setVisibility(View.GONE);
            } else if (style == 1) {
                seekBarEp.setVisibility(View.GONE);
                seekBarEpNight.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Every view field used later is bound here; nothing else calls findViewById for them except
	 * mCurlView in initCurlMember.
	 */
	private void injectViews() {
		mReaderViewEx = (ReaderViewEx) Util.v(this, com.elnoren.reader.phone.R.id.reader_ex_multi_view);
		textBookName = (TextView) Util.v(this, com.elnoren.reader.phone.R.id.book_name);
		readPageTip = (TextView) Util.v(this, com.elnoren.reader.phone.R.id.read_page_tip);
		trianglePopWindow = new TrianglePopWindow(this);
		readExLayout = (RelativeLayout) Util.v(this, com.elnoren.reader.phone.R.id.read_background);
		seekBar = (SeekBar) Util.v(this, com.elnoren.reader.phone.R.id.read_progress);
		seekBarEp = (SeekBar) Util.v(this, com.elnoren.reader.phone.R.id.read_progressepub);
		seekBarEpNight = (SeekBar) Util.v(this, com.elnoren.reader.phone.R.id.read_progressepub_night);
		loadingImg = (ProgressBar) Util.v(this, com.elnoren.reader.phone.R.id.loading_img);
		bookmarksButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.go_bookmarks_button);
		categoryButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.go_category_button);
		netBookLibrary = (Button) Util.v(this, com.elnoren.reader.phone.R.id.btnNetBookLibrary);
		localBookLibrary = (Button) Util.v(this, com.elnoren.reader.phone.R.id.btnLocalBookLibrary);
		mNoteListBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.go_note_list_button);
		mNoteActvBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.go_note_button);
		mNoteCloseBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteCloseBtn);
		mNoteTagBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteTag);
		mNoteLineBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteLine);
		mNoteLiberalBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteLiberalLine);
		mNoteHighLtBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteHighLt);
		mNoteRectBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteRect);
		mNoteUndoBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteUndoBtn);
		mNoteLinkBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteLink);
		mNoteLinePaint = (LinearLayout) Util.v(this, com.elnoren.reader.phone.R.id.mNoteLinePaint);
		mNoteColorPaint = (LinearLayout) Util.v(this, com.elnoren.reader.phone.R.id.mNoteColorPaint);
		mNoteColorBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteColor);
		mNoteLineSizeBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.mNoteLineSize);
		lightnessView = Util.v(this, com.elnoren.reader.phone.R.id.lightness_view);
		lightnessToolsView = Util.v(this, com.elnoren.reader.phone.R.id.lightness_tool);
		seekbarLightness = (VerticalSeekBar) Util.v(this, com.elnoren.reader.phone.R.id.lightness_seekbar);
		prevPageButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.btn_prev);
		nextPageButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.btn_next);
		lightIncreaseButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.light_increase_button);
		lightDecreaseButton = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.light_decrease_button);
		mPdfNoteView = (PdfNoteView) Util.v(this, com.elnoren.reader.phone.R.id.pdf_note_view);
		bookFontZoomIn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.btn_font_zoomin);
		bookFontZoomOut = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.btn_font_zoomout);
		toolBarTop = (LinearLayout) Util.v(this, com.elnoren.reader.phone.R.id.read_tool_bar_top);
		toolBarBottom = (LinearLayout) Util.v(this, com.elnoren.reader.phone.R.id.read_tool_bar_bottom);
		toolBarBottom_bg = (RelativeLayout) Util.v(this, com.elnoren.reader.phone.R.id.read_toolbar_bottom_bg);
		mNoteView = (NoteView) Util.v(this, com.elnoren.reader.phone.R.id.mNoteView);
		mNoteContainer = (NoteContainer) Util.v(this, com.elnoren.reader.phone.R.id.mNoteContainer);
		mNotePopViewContainer = (NotePopViewContainer) Util.v(this,
				com.elnoren.reader.phone.R.id.mNotePopViewContainer);
		mNoteToolsBar = (RelativeLayout) Util.v(this, com.elnoren.reader.phone.R.id.mNoteTools);
		mTagEditor = (TagEditor) Util.v(this, com.elnoren.reader.phone.R.id.mTagEditor);
		mTagEditorPdf = (TagEditorPdf) Util.v(this, com.elnoren.reader.phone.R.id.mTagEditorPdf);
		mNoteViewEp = (NoteDrawView) Util.v(this, com.elnoren.reader.phone.R.id.noteViewEp);
		mZoomInBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.zoom_in_btn);
		mZoomOutBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.zoom_out_btn);
		mReadSettingsBtn = (ImageButton) Util.v(this, com.elnoren.reader.phone.R.id.btn_read_settings);
	}

	/**
	 * Curl state replaces the page view; the curl view itself is already found by then because
	 * initCurlMember ran before.
	 */
	private void setReadViewVisibility() {
		if (mState == 0) {
			mReaderViewEx.setVisibility(View.VISIBLE);
			bookFontZoomIn.setVisibility(View.GONE);
			bookFontZoomOut.setVisibility(View.GONE);
		} else if (mState == 1) {
			mCurlView.setVisibility(View.VISIBLE);
			mReaderViewEx.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends the PDF parser, frees the PDF note overlay, saves the notes in the background and then
	 * closes the EPUB parser unless a mode switch is in progress.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ReaderApplication) getApplication()).removeActivity(this);
		Log.d("ReaderEx", "onDestroy");
		// pdfparser is created in initMember, so it exists for every instance.
		if (pdfparser != null) {
			pdfparser.EndPdf();
		}
		if(mPdfNoteView != null){
			mPdfNoteView.destoryOverlayBitmap();
			mPdfNoteView = null;
		}
		
		if(mNoteXmlParser != null){
			mNoteXmlParser.asychronousSave();
		}
		closeBookOnCurl();
	}

	/**
	 * Reads the current page from whichever view is active and saves it as the default bookmark
	 * for known books; the page is returned even when nothing is saved, so onPause can record the
	 * recent read with it.
	 */
	private PageInfo setDefaultBookmark() {
		PageInfo pi = null;
		if (mState == 0) {
			pi = mReaderViewEx.getCurPageInfo();

		} else if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();

		}
		// Skipped for books without ssId and while a mode switch relaunches the activity.
		if (this.ssId != null && !mPageModeChanged) {
			// 101: epub, 102: htm
			if (this.mBookType == 101 || this.mBookType == 102) {
				this.mFontSize = this.epubParser.getFontSize();
				this.mFontFilePath = this.epubParser.getFontFilePath();
				String sRecord = "";

				PageWordInfo pwi = null;
				// EPUB bookmarks also store the font size, font path and the first-word record of
				// the page, so the position can be found again after the text is laid out with
				// other settings.
				if (this.mState == 0 || this.mState == 2) {
					pwi = this.bmManager.getCurrentPageInfo(pi.pageNo);
				} else if (this.mState == 1) {
					pwi = this.mBitmapProvider.getCurrentPageInfo(false);
				}
				if (pwi != null) {
					sRecord = pwi.getFirstWordRecord();
				}
				Log.d("PDGPARSER", "sRecord =" + sRecord);
				// Other books store only page type and number, with font size 0 and empty font
				// data.
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(this.ssId), pi.pageType, pi.pageNo, this.mFontSize, this.mFontFilePath, sRecord);
			} else {
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(this.ssId), pi.pageType, pi.pageNo, 0, "", "");
			}
		} 

		return pi;
	}

	/**
	 * Runs from onDestroy; resets mPageModeChanged after the parser check so a later instance
	 * starts clean.
	 */
	private void closeBookOnCurl() {
		destroyBitmapProvider();
		closeEpubParser();
		mPageModeChanged = false;
	}

	private void destroyBitmapProvider() {
		if (mState == 1) {
		}
	}

	// 关闭ePubParser
	private void closeEpubParser() {
		// Only EPUB and TXT books have an open parser; during a mode switch it is left open.
		if ((this.mBookType == 101 || this.mBookType == 102) && this.epubParser != null && !mPageModeChanged) {
			this.epubParser.closeBook();
		}
	}

	/**
	 * Puts back the system screen timeout read in initConfig, saves the position, and unregisters
	 * the receiver registered in onResume.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        // Writes happen only when a real old timeout was read.
        if(oldScreenTimeout > 0)
        	if(!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT, oldScreenTimeout))
        		Log.d("ReaderEx", "Error reseting screen timeout");
		PageInfo pi = setDefaultBookmark();
		this.mPause = true;
		// Books opened from fromJCXT are not added to the recent list.
		if (!fromOut) {
			setRecentRead(pi);
		}
		unregisterReceiver(this.rnfReceiver);
		StatWrapper.onPause(this);
	}

	/**
	 * Applies the chosen screen timeout: mode 1 gives 300000 ms, 2 gives 600000 ms, 3 gives
	 * 1800000 ms and 100 writes -1.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if(mScreenCloseMode != 0) { 
        	int screenTimeout = -1;
        	switch(mScreenCloseMode) {
                case 1:
                	// 5 分钟
                	screenTimeout = 5*60*1000;
                	break;
                case 2:
                	// 10 分钟
                	screenTimeout = 10*60*1000;
                	break;
                case 3:
                	// 30 分钟
                	screenTimeout = 30*60*1000;
                	break;
                case 100:
                	screenTimeout = -1;
                	break;
            }
                
        	// Modes other than those listed also write -1.
        	if(oldScreenTimeout > 0)
        		if(!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout))
        			Log.d("ReaderEx", "Error reseting screen timeout");
        }
		// Each resume registers a new receiver, matched by the unregister in onPause.
		rnfReceiver = new CloudNotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CLOUD_NOTIFY");
		// only a sender holding the signature permission the manifest declares reaches it
		this.registerReceiver(rnfReceiver, filter, "com.elnoren.reader.permission.CLOUD_NOTIFY", null);
		StatWrapper.onResume(this);
	}

	/**
	 * The HTTP client is bridged for every visible period and the stop and pause flags are
	 * cleared.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		httpClientProvider.bridge(this);
		this.mStop = false;
		this.mPause = false;
	}

	/**
	 * Setting mStop ends the page-count thread and stops LOAD_BOOK_FIRST side work and curl
	 * redraws.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		httpClientProvider.destroy();
		this.mStop = true;
	}

	/**
	 * Going through the queue lets onCreate finish before the book is opened.
	 */
	private void sendInitialMessage() {
		Message getBookInfo = new Message();
		getBookInfo.what = GET_BOOKINFO;
		handler.sendMessage(getBookInfo);
		Log.i("ReaderEx", "sendInitialMessage");
	}

	private void sendOnDrawMessage() {

		Message msgOnDraw = new Message();
		msgOnDraw.what = VIEW_ON_DRAW;
		handler.sendMessage(msgOnDraw);
	}

	/**
	 * Decodes a new bitmap on every call.
	 */
	public Bitmap getResourcesBmp(int resid) {
		return BitmapFactory.decodeResource(getResources(), resid);
	}

	public void sendMessageLoading(int visible) {
		Message msg = handler.obtainMessage();
		// VIEW_LOADING_BAR carries the requested visibility in arg1.
		msg.what = VIEW_LOADING_BAR;
		msg.arg1 = visible;
		handler.sendMessage(msg);
	}

	/**
	 * Posting through the handler lets background threads show a toast.
	 */
	public void showHintMessage(String msgHint) {
		Message msg = handler.obtainMessage();
		msg.what = VIEW_ON_HINT;
		msg.obj = msgHint;
		handler.sendMessage(msg);
	}

	/**
	 * Prepares caches, default fonts, parsers and the bitmap manager before any book is opened;
	 * bmManager starts with a count of 50 until an opener sets the real count.
	 */
	private void initMember() {
		// PDF pages are cached under homeFolder/pdf_cache; deletePdfCache empties it.
		File pdfCacheFolder = new File(homeFolder, "pdf_cache");
		if (!pdfCacheFolder.exists()) {
			pdfCacheFolder.mkdirs();
		}
		mExtraPageType = 0;
		mExtraPageNo = 0;
		mFontName = "默认细黑体";
		mFontFilePath = homeFolder.getAbsolutePath() + "/resources/fonts/fzxh_GBK.ttf";
		mFontNameEng = "默认黑体";
		mFontFilePathEng = homeFolder.getAbsolutePath() + "/resources/fonts/times.ttf";
		pdfCacheFile = pdfCacheFolder.getAbsolutePath();
		extraRead = false;

		ssreader = (ReaderApplication) getApplication();

		openBookPI = new PageInfo();
		mReadType = 0;
		toolBarView = true;

		parser = new PdgParserEx();
		pdfparser = new pdzParser();
		if (epubParser == null) {
			epubParser = new EpubParser(this);
		}
		// The same EPUB parser instance is shared with bmManager, so layout settings made here
		// reach the renderer.
		bmManager = new BitmapManager(this);
		bmManager.setCount(50);
		bmManager.setUniqueId(uniqueId);
		bmManager.setPdfCacheFile(pdfCacheFile);
		bmManager.setFontFilePath(mFontFilePath);
		bmManager.setEpubParser(epubParser);
		
		bookmarkMgr = new BookmarkMgrEx(this, ssreader);
		mClickedListener = new ButtonClickListener();

		pageInfo = new HashMap<Integer, Integer>();
		validPageType = new HashMap<Integer, Integer>();
		mMapPageTypeInfos = new HashMap<Integer, PageTypeInfo>();

		// -1 marks a page type whose count no opener has set; getPageType counts only types above
		// 0, so these stay out of the catalog.
		for (int i = 1; i <= 9; i++) {
			pageInfo.put(i, -1);
		}
		// Body pages start at 1 unless an opener sets otherwise.
		startPage = 1;
		mTotalPage = 0;
		getScreenParams();
		pdgInfo = new PdgInfo();
		// PDG file counting in getPdgInfo adds to these zero counts.
		for (int i = 1; i <= 9; i++) {
			pdgInfo.pageInfo.put(i, 0);
		}
	}

	/**
	 * Builds a new parser for the given file every time and makes the container reload from it;
	 * the note list popup is pointed at the new parser too.
	 */
	private void reloadNoteFile(String notePath) {
		mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer, mNotePopViewContainer, mTagEditor, ssId);
		mNoteXmlParser.setHomeFolder(homeFolder);
		mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		mNoteXmlParser.loadDom(notePath);
		mNoteContainer.mXmlParser = mNoteXmlParser;
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setmNoteXmlParser(mNoteXmlParser);
		}
		mNoteContainer.setIsLoaded(false);
		mNoteContainer.reLoad();
	}
	
	/**
	 * Same as reloadNoteFile for the PDF note view, followed by a redraw of the notes for the page
	 * now shown in the page view.
	 */
	private void reloadPdfNoteFile(String notePath) {
		mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, mTagEditor, ssId);
		mPdfNoteXmlParser.setHomeFolder(homeFolder);
		mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
		mPdfNoteXmlParser.loadDom(notePath);
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
		}
		PageInfo pi =  mReaderViewEx.getCurPageInfo();
		mPdfNoteView.update(pi.pageType, pi.pageNo);
		mPdfNoteView.updateScreen();//更新笔记Bitmap
	}

	/**
	 * Returns the decor view's drawing cache; caching stays enabled afterwards.
	 */
	public Bitmap getScreenShot() {
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	/**
	 * Shows the file name, configures bmManager, then mupdf opens the file and sets the book type
	 * to 100.
	 */
	private void openPdf(String bookPath) {
		File bookFile = new File(bookPath);
		if (bookFile.exists()) {
			int firstPageNo = 0;
			int firstPageType = 0;
			firstPageNo = 0;
			firstPageType = 0;
			if (textBookName != null) {
				textBookName.setText(bookPath.substring(bookPath.lastIndexOf("/") + 1));
			}

			// PDF files use an empty book key.
			this.bmManager.setBookKey("");
			this.bmManager.setFilePath(bookPath);
			this.bmManager.setParser(parser);
			this.bmManager.setPdfParser(pdfparser);
			if (this.mState == 1) {
				this.mBitmapProvider.setReadType(mReadType);
				this.mBitmapProvider.setBookType(mBookType);
			}
			this.bmManager.setReadType(mReadType);
			this.bmManager.setBookType(mBookType);
			this.bmManager.setHomeFolder(homeFolder);
			
			mupdf(bookPath);

		}
	}

	/**
	 * On any failure the exception is only printed, so mTotalPage and mupdfCore keep their earlier
	 * values.
	 */
	private void mupdf(String bookPath) {
		mPdfPath = bookPath;
		// 100: pdf
		mBookType = 100;
		try {
			// The core is created first; its page count then becomes the total and the manager's
			// count.
			mupdfCore = new MuPDFCore(bookPath);
			MuPDFCore.setFontFilePath(mFontFilePath);
			mTotalPage = mupdfCore.countPages();
			this.bmManager.setCount(mTotalPage);
			this.bmManager.setMupdfCore(mupdfCore);
			
			this.bmManager.setBookType(mBookType);
			if (this.mState == 1) {
				this.mBitmapProvider.setBookType(mBookType);
			}

		} catch (Exception e) {
			// The book type stays 100 even when opening failed.
			e.printStackTrace();
		}

	}

    /**
     * Accepts names ending in .pdg in any letter case.
     */
    class PdgFilter implements FilenameFilter
    {

        public boolean isPdg(String name) {
            return (name.toLowerCase().endsWith(".pdg"));
        }

        public boolean accept(File dir, String name) {
            return isPdg(name);
        }
    }

    /**
     * A missing file or a failed certificate check shows a toast and finishes; the bitmap manager
     * is set up only when metadata with a positive page count was read.
     */
    private void openPdz(String bookPath) {
        File pdzFile = new File(bookPath);
        if (!pdzFile.exists()) {
            Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The catalog file is later stored next to the pdz file.
            workSpace = pdzFile.getParent();

            //判断书籍证书
            boolean cert = checkBookCert(bookPath);

            if (cert == false) {
                Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.open_book_error), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                getMetaData();
                // Metadata without pages leaves the manager unconfigured.
                if (metaData != null && metaData.getPageNum() > 0) {
                    mTotalPage = metaData.getPageNum();
                    if (textBookName != null) {
                        textBookName.setText(metaData.title);
                        bmManager.setBookName(metaData.title);
                    }
                    bmManager.setFilePath(bookPath);
                    bmManager.setCount(mTotalPage);
                    bmManager.setParser(parser);
                    bmManager.setPdfParser(pdfparser);
                    bmManager.setBookKey(certData.getBookKey());

                    if (mState == 1) {
                        mBitmapProvider.setReadType(mReadType);
                        mBitmapProvider.setBookType(mBookType);
                    }
                    bmManager.setReadType(mReadType);
                    bmManager.setBookType(mBookType);
                    bmManager.setHomeFolder(homeFolder);
                }
            }
        }
    }

    /**
     * PDG books are folders of page files; the folder itself is the workspace and the book path.
     */
    private void openPdg(String bookPath) {
        workSpace = bookPath; //workSpace为该书籍的目录
        getPdgInfo(bookPath);

        //判断采集PDG的绑定信息        
        String userName = getUserName(bookPath);

        // If the first body page carries binding data, the user's library info must exist, or the
        // method returns before the bitmap manager is configured.
        if (userName != null) {
            int ret = judgeUserBinding(userName);

            // judgeUserBinding returns 1 whenever library info exists, even if parsing it failed.
            if (ret != 1) {
                return;
            } else {
                bmManager.setBindingType(1);
                bmManager.setLibInfo(libIds, libBindingNums);

                String bindingInfo = getBindingInfo(userName);
                String userNameAll = UsersUtil.getUserNameAll(userName, uniqueId);
                parser.setBindingInfo(bindingInfo);
                parser.setDid(uniqueId);
                parser.setUserName(userNameAll);

                pdfparser.setBindingInfo(bindingInfo);
                pdfparser.setDid(uniqueId);
                pdfparser.setUserName(userNameAll);
            }
        }

        // Type 51 folders take their page counts from InfoRule.dat; type 50 folders count body
        // pages from the file numbers.
        if (mBookType == 51) {
            bmManager.setInfoRule(infoRuleFile);
            getPageInfo();
        } else if (mBookType == 50) {
            // Body files numbered 1 to 250 give 250 pages.
            mTotalPage = pdgInfo.endPage - pdgInfo.startPage + 1;
        }

        // The lowest body file number becomes the first page.
        startPage = pdgInfo.startPage;
        bmManager.setFilePath(bookPath);

        bmManager.setCount(mTotalPage);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);
        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    private String getRegCode(String userName) {
        return UsersUtil.getRegCode(userName, uniqueId);
    }

    private String getBindingInfo(String userName) {
        return UsersUtil.getBindingInfo(userName, uniqueId);
    }

    /**
     * Builds the file name of the first body page and returns what parser.getBindingInfo reads
     * from that file; openPdg treats it as the user name.
     */
    private String getUserName(String bookPath) {
        String pdgName = null;
        if (mBookType == 50) {
            pdgName = PdgNameUtil.getPdgFileName(6, pdgInfo.startPage, 0);
        } else if (mBookType == 51) {
            pdgName = pdfparser.getPdgFileName(infoRuleFile.getAbsolutePath(), 6, 1);
        }

        // pdgName stays null for types other than 50 and 51.
        String pdgFile = bookPath + "/" + pdgName;
        return parser.getBindingInfo(pdgFile);
    }

    /**
     * Returns 1 when UsersUtil has library info for the user, 0 otherwise; on success the library
     * ids and binding counts are copied into libIds and libBindingNums.
     */
    private int judgeUserBinding(String userName) {
        int ret = 0;
        if (userName == null || userName.length() <= 0) {
            return ret;
        }
        // Parse errors are swallowed; the arrays then keep their earlier contents.
        String userLibInfo = UsersUtil.getUserLibInfo(userName, uniqueId);
        if (userLibInfo != null) {
            try {
                /* 获得解析器工厂 */
                SAXParserFactory spf = SAXParserFactory.newInstance();
                /* 从解析器工厂中获得SAX解析器 */
                SAXParser sp = spf.newSAXParser();
                /* 从SAX解析器中获得一个XMLReader实例 */
                XMLReader xr = sp.getXMLReader();
                UserLibInfoHandler handler = new UserLibInfoHandler();
                //将要解析的内容加载到xmlreader对象里
                xr.setContentHandler(handler);
                xr.parse(new InputSource(new ByteArrayInputStream(userLibInfo.getBytes())));

                ArrayList libInfoList = new ArrayList();
                libInfoList = handler.libInfoList;
                int libCount = libInfoList.size();
                libIds = new int[libCount];
                libBindingNums = new int[libCount];
                for (int i = 0; i < libCount; i++) {
                    ULibInfo libInfo = (ULibInfo)libInfoList.get(i);
                    libIds[i] = libInfo.id;
                    libBindingNums[i] = libInfo.bindnum;
                }
            } catch (Exception ex) {
            }
            ret = 1;
        }
        return ret;
    }

    /**
     * Scans the folder's .pdg files, counting files per page type 1 to 9 and tracking the lowest
     * and highest number of each type; a file whose name marks type 51 stops the scan and selects
     * InfoRule.dat instead.
     */
    private void getPdgInfo(String pdgPath) {
        File files = new File(pdgPath);
        File[] lists = files.listFiles(new PdgFilter());
        HashMap<Integer, Integer> minPageNo = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> maxPageNo = new HashMap<Integer, Integer>();

        // 0 means no number seen yet for that type.
        for (int i = 0; i <= 9; i++) {
            minPageNo.put(i, 0);
            maxPageNo.put(i, 0);
        }

        for (int i = 0; i < lists.length; i++) {
            File f = lists[i];
            String pdgName = f.getName();

            // The book type is taken from each file in turn, so the last file scanned decides.
            mBookType = PdgNameUtil.getBookType(pdgName);

            if (mBookType == 51) {
                break;
            }

            int pageType = PdgNameUtil.getPdgFileType(pdgName);
            int pageNo = PdgNameUtil.getPdgFileNo(pdgName);

            // Types outside 1..9 are ignored.
            if (pageType > 0 && pageType <= 9) {
                Integer pagers = pdgInfo.pageInfo.get(pageType);
                pdgInfo.pageInfo.put(pageType, pagers + 1);

                // Body files 3, 4 and 5 give a minimum of 3 and a maximum of 5.
                int minNo = minPageNo.get(pageType);
                if (minNo > pageNo) {
                    minPageNo.put(pageType, pageNo);
                } else if (minNo == 0) {
                    minPageNo.put(pageType, pageNo);
                }

                int maxNo = maxPageNo.get(pageType);
                if (maxNo < pageNo) {
                    maxPageNo.put(pageType, pageNo);
                }

            }
        }

        // Only type 50 derives the body range from file numbers.
        if (mBookType == 50) {
            pdgInfo.startPage = minPageNo.get(6);
            pdgInfo.endPage = maxPageNo.get(6);
        } else if (mBookType == 51) {
            String datFilePath = "InfoRule.dat";
            infoRuleFile = new File(pdgPath, datFilePath);
        }
    }

    /**
     * Opens the book named by the intent. View intents dispatch on the path suffix; other launches
     * use fromType (2 extInfo path, 1 online, 3 picture mode, otherwise a stored book by ssid).
     * Afterwards every page type gets a PageTypeInfo, the note parsers are loaded, and
     * LOAD_BOOK_FIRST is posted for non-EPUB books.
     */
    private void getBookInfo() {
        Log.i("ReaderEx", "getBookInfo");
        openBookNoteMd5 = "";
        Intent intent = getIntent();
        String action = intent.getAction();

        extraUserName = intent.getStringExtra("extra_user_name");

        // Reading on behalf of another user closes the current user's database.
        if (extraUserName != null && extraUserName.length() > 0) {
            extraRead = true;
            ssreader.closeUserDb();
        }

        // A page given by the caller overrides the saved bookmark in getDefaultBookmark.
        mExtraPageType = intent.getIntExtra("page_type", 0);
        mExtraPageNo = intent.getIntExtra("page_no", 0);

        UsersUtil.setExtraRead(extraRead);
        UsersUtil.setExtraUserName(extraUserName);

        extraCloudSvr = intent.getStringExtra("extra_cloud_svr");

        mNoteContainer.mHomeFolderPath = homeFolder.getAbsolutePath();
        // View intents always read as local books.
        if (Intent.ACTION_VIEW.equals(action)) {
            mReadType = 0;
            String bookPath = Uri.decode(intent.getDataString());
            // The data string is decoded first, then the file scheme prefix is removed.
            bookPath = bookPath.replaceAll("file://", "");
            mNoteContainer.mBookPath = bookPath;

            // PDF files go to MuPDF; .epub becomes type 101 and .txt type 102 through the EPUB
            // parser; anything else is treated as a pdz file.
            if (bookPath.endsWith(".pdf")) {
                openPdf(bookPath);
            } else if (bookPath.endsWith(".epub")) {
                mBookType = 101;
                openEpub(bookPath);
            } else if (bookPath.endsWith(".txt")) {
                mBookType = 102;
                openEpub(bookPath);
            } else {
                // A fromJCXT launch hides the library buttons and supplies the book id, which
                // enables bookmarks and recent records.
                boolean flag = intent.getBooleanExtra("fromJCXT", false);

                if (flag) {
                    fromOut = true;
                    netBookLibrary.setVisibility(View.GONE);
                    localBookLibrary.setVisibility(View.GONE);
                    Bundle bd = intent.getExtras();
                    int ssid = bd.getInt("ssid");
                    ssId = String.valueOf(ssid);
                }
                openPdz(bookPath);
            }

            getPageInfo();
        } else {
            boolean flag = intent.getBooleanExtra("fromJCXT", false);

            if (flag) {
                fromOut = true;
                netBookLibrary.setVisibility(View.GONE);
                localBookLibrary.setVisibility(View.GONE);
            }

            Bundle bundle = this.getIntent().getExtras();
            mReadType = 0;
            // fromType also feeds setRecentRead and viewBookInfo.
            int fromType = bundle.getInt("fromType", 0);
            bookFromType = fromType;

            if (fromType == 2) {
                String extInfo = bundle.getString("extInfo");
                mReadType = 0;
                int ssid = bundle.getInt("ssid");
                ssId = String.format("%d", ssid);
                mNoteContainer.mSsid = ssId;
                // The book must be stored locally; when it is not, ssId is cleared so onPause
                // writes no bookmark or recent record, and the method returns before posting
                // LOAD_BOOK_FIRST.
                Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                if (book == null) {
                    ssId = null;
                    finish();
                    return;
                }
                
                // Stored type 0 is pdz and type 2 is PDF.
                if (book.bookType == 0) {
                    openPdz(extInfo);
                } else if (book.bookType == 2) {
                    openPdf(extInfo);
                }
            } else if (fromType == 1) {
                // fromType 1 takes everything from the path server response in the extras.
                onlineReadBook();
            } else if (fromType == 3) {
                /*
                 * 以主图的方式打开。
                 */
                fromPic(bundle);
            } else {
                mReadType = 0;
                int ssid = bundle.getInt("ssid");
                ssId = String.format("%d", ssid);
                mNoteContainer.mSsid = ssId;

                Book book = bookDao.get(ssid, SqliteBookDao.BOOK_SIMPLE_INFO_MAPPER);
                
                if (book == null) {
                    ssId = null;
                    finish();
                    return;
                }

                // The local file location follows from the stored book record.
                File bookFile = Util.getBookFile(book);
                
                if (book.bookType == 0) {
                    String pdzPath = bookFile.getAbsolutePath();
                    openPdz(pdzPath);
                } else if (book.bookType == 2) {
                    String bookPath = bookFile.getAbsolutePath();
                    openPdf(bookPath);
                } else if (book.bookType == 3) {
                    String bookPath = bookFile.getAbsolutePath();
                    if (textBookName != null) {
                        textBookName.setText(book.getTitle());
                        bmManager.setBookName(book.getTitle());
                    }
                    openPdg(bookPath);
                } else if (book.bookType == 1 || book.bookType == 4) {
                    String bookPath = bookFile.getAbsolutePath();
                    readEpubBook(book, bookPath);
                } else if (book.bookType == 5) {
                    String bookPath = bookFile.getAbsolutePath();
                    book.setBookPath(bookPath);
                    getPdzxInfo(book);
                }
            }

            getPageInfo();
        }
        // Body pages (type 6) start at startPage and all other types at 1; with startPage 3 and
        // 200 pages the type 6 entry holds start 3 and total 200.
        bmManager.setStartPage(startPage);
        pageInfo.put(6, mTotalPage);
        for (int i = 1; i <= 9; i++) {
            Integer pagers = pageInfo.get(i);
            int totalPage = 0;
            if (pagers != null) {
                totalPage = pagers;
            }

            // 正文页从startPage开始，其他页类型从1开始
            int sPage = 1;
            if (i == 6) {
                sPage = startPage;
            }

            PageTypeInfo pti = new PageTypeInfo();
            pti.mPageType = i;
            pti.mStartPage = sPage;
            pti.mTotalPage = totalPage;
            mMapPageTypeInfos.put(i, pti);
        }
        // The page view and both note views must get the counts before LOAD_BOOK_FIRST jumps to a
        // page.
        mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
        mNoteView.setPageInfo(pageInfo, startPage);
        mNotePopViewContainer.setPageInfo(pageInfo, startPage);
        if (mState == 1) {
            mInputProcessorCurl.setBookType(this, mBookType);
        }

        // Button layout depends on the book type set by the opener above.
        initViewButton();
        pageInfo.put(6, mTotalPage);

        // The normal note parser is loaded for every book, so the note list popup always has one.
        initNoteXmlParser();

        // Types 51, 2 and 100 use PdfNoteView notes, so the drawing note button is hidden and the
        // PDF note parser is loaded; other types hide the PDF note view.
        if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
            hideNoteButton();
            if (mState == 1) {
                mNoteListBtn.setVisibility(View.GONE);
            }
            initPdfNoteXmlParser();
        } else {
            mPdfNoteView.setVisibility(View.GONE);
        }

        // Curl state shows no notes at all.
        if (mState == 1) {
            hideNoteButton();
            mNoteContainer.canView = false;
            mNoteContainer.setVisibility(View.GONE);
            mPdfNoteView.setVisibility(View.GONE);

            mNoteListBtn.setVisibility(View.GONE);
        }
        mReaderViewEx.setBookType(mBookType);
        mPdfNoteView.setBookType(mBookType);
        if (bmManager != null) {
            bmManager.setZoomInfo(screenWidth, screenHeight);
        }

        setReadModeDayOrNight(mReadMode);

        // EPUB and TXT books post LOAD_BOOK_FIRST elsewhere: openEpub does it in page view, and
        // the page-count thread does it in curl state.
        if (mBookType != 101 && mBookType != 102) {
            handler.sendEmptyMessage(LOAD_BOOK_FIRST);
        }

    }

    private void getBookSetBookName(Book book) {
        if (textBookName != null) {
            textBookName.setText(book.getTitle());
        }
    }

    /**
     * Checks the certificate, has the parser write an output file of the book with its key into
     * homeFolder/pdzx_temp.epub, and then opens that file as an EPUB; onBackPressed deletes it
     * again.
     */
    private void getPdzxInfo(Book book) {
        String path = book.getBookPath();
        boolean cert = checkBookCert(path);

        if (cert == false) {
            Toast.makeText(this, getString(com.elnoren.reader.phone.R.string.open_book_error), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            String bookkey = certData.getBookKey();
            String p = ConstantModule.homeFolder.toString();
            String bookPath = p + "/pdzx_temp.epub";
            File f = new File(bookPath);
            // An older temporary file is removed first.
            if (f.exists()) {
                f.delete();
            }
            parser.getOutputFile(path, bookPath, bookkey);
            book.setBookPath(bookPath);

            readEpubBook(book, bookPath);
        }
    }

    /**
     * Sets the book type (4 gives 102, otherwise 101), restores the font size and font file from
     * the saved EPUB bookmark or from the default font, and opens the file.
     */
    private void readEpubBook(Book book, String bookPath) {
        if (ssId != null) {
            mapDefaultBookmark = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
        }

        mReadType = 0;
        mBookType = 101;
        // The type starts as 101, so any bookType other than 4 reads as 101.
        if (book.bookType == 4) {
            mBookType = 102;
        } else if (book.bookType == 1) {
            mBookType = 101;
        }

        if (textBookName != null) {
            // The title view is cleared in states 0 and 1; the manager still gets the title.
            if ((mState != 1) && (mState != 0)) {
                textBookName.setText(book.getTitle());
            } else {
                textBookName.setText("");
            }
            bmManager.setBookName(book.getTitle());
        }

        // An empty saved map means no bookmark yet: size 5 is used with the default font name from
        // bookmarkMgr.
        if (mapDefaultBookmark != null) {
            int fontSize = 5;
            String fontFileName = "";
            if (mapDefaultBookmark.size() > 0) {
                fontSize = (Integer)mapDefaultBookmark.get("fontSize");
                fontFileName = (String)mapDefaultBookmark.get("fontName");
            } else {
                Map<String, Object> mapFont = bookmarkMgr.getDefaultFontName();
                if (mapFont.size() > 0) {
                    fontFileName = homeFolder.getAbsolutePath() + "/resources/fonts/" + (String)mapFont.get("name");
                }
            }
            if (fontFileName != "") {
                fileExists(fontFileName);
            }
            // The chosen size reaches the parser in openEpub.
            mFontSize = fontSize;
        }

        openEpub(bookPath);
    }

    /**
     * Online books take id, first page, total and title from the path server response; book type
     * 51 also starts the InfoRule.dat download.
     */
    private void onlineReadBook() {
        mReadType = 1;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        resData = (PathResponse)bundle.getSerializable("resdata");
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        // Body pages run from startPage to mTotalPage as given by the server.
        startPage = resData.getStartPage();
        mTotalPage = resData.getPages();
        if (textBookName != null) {
            textBookName.setText(resData.getBookName());
            bmManager.setBookName(resData.getBookName());
        }

        // The media type "book/pdfpdg" marks type 51; every other media type is 50.
        if (resData.getMediaType().equalsIgnoreCase("book/pdfpdg")) {
            mBookType = 51;
            downloadInfoRuleDat();
        } else {
            mBookType = 50;
        }

        bmManager.setCount(mTotalPage);

        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        // The user name handed to the manager is a fixed value.
        String userName = "demo_reader01";
        bmManager.setUserName(userName);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

    /**
     * Picture mode (read type 2): the bundle gives the first page, and the last page is startPage
     * + pages - 1, so start 5 with 10 pages ends at page 14.
     */
    private void fromPic(final Bundle bundle) {
        mReadType = 2;
        String title = bundle.getString("title");
        resData = (PathResponse)bundle.getSerializable("resdata");
        startPage = bundle.getInt("startPage", 1);
        ssId = resData.getSSId();
        mNoteContainer.mSsid = ssId;
        mTotalPage = startPage + resData.getPages() - 1;

        textBookName.setText(title);
        bmManager.setCount(mTotalPage);

        bmManager.setStartPage(startPage);
        bmManager.setPathResponse(resData);
        bmManager.setParser(parser);
        bmManager.setPdfParser(pdfparser);

        String userName = "demo_reader01";
        bmManager.setUserName(userName);

        if (mState == 1) {
            mBitmapProvider.setReadType(mReadType);
            mBitmapProvider.setBookType(mBookType);
        }
        bmManager.setReadType(mReadType);
        bmManager.setBookType(mBookType);
        bmManager.setHomeFolder(homeFolder);
    }

	/**
	 * 打开epub书籍，设置字体、间距、边距及缓存目录
	 *
	 * @param path 书籍路径
	 */
	private void openEpub(String path) {
		// Applies output size, fonts, spacing, margins and the per-book record folder to the
		// parser, then opens the file; openBookNew gives a first total and loadTotalPageThread
		// replaces it once counting finishes.
		bmManager.setFilePath(path);
		if (mState == 1) {
			mBitmapProvider.setBookType(mBookType);
		}
		// The output size must be set before the book is opened so pages are laid out for the
		// screen.
		setEpubOutputSize(bgWidth, bgHeight);
		epubParser.setFontSize(mFontSize);
		epubParser.setFontTitle(mFontName);
		epubParser.setFontTitleEng(mFontNameEng);

		Log.d("goto-Page", "open-Epub: f =" + mFontFilePath + ", eng ="
				+ mFontFilePathEng);
		epubParser.setFontFilePath(mFontFilePath);
		epubParser.setFontFilePathEng(mFontFilePathEng);
		// Line spacing is 8dp in pixels; word spacing is 1.
		int iLineSpace = BaseDisplayUtil.dp2px(this, 8.0f);
		epubParser.setLineSpace(iLineSpace);
		epubParser.setWordSpace(1);

		// The English font path field is reused from here on as the per-book record folder
		// homeFolder/ssId/.
		mFontFilePathEng = homeFolder.getAbsolutePath() + "/" + ssId + "/";
		// 0 means the folder exists or was created; on any other result the record path is not
		// set.
		int iRse = checkAndCreateDirectory(mFontFilePathEng);
		if (iRse == 0) {
			Log.d("ReaderEx","epub cachePath:" + mFontFilePathEng);
			epubParser.setCurrentBookRecordPath(mFontFilePathEng);
		}else {
			Log.e("ReaderEx","create epub cachePath error, path:" + mFontFilePathEng);
		}

		// Left and right margins are converted from dp to pixels; top and bottom are passed as the
		// constant values.
		int marginLeftPx = BaseDisplayUtil.dp2px(this, EPUB_CONTENT_MARGIN_LEFT),
                marginRightPx = BaseDisplayUtil.dp2px(this, EPUB_CONTENT_MARGIN_RIGHT),
                marginBottom = BaseDisplayUtil.dp2px(this, EPUB_CONTENT_MARGIN_BOTTOM);
        Log.i("wsg","marginBottom : " + marginBottom);
		epubParser.setMargin(marginLeftPx, EPUB_CONTENT_MARGIN_TOP, marginRightPx, EPUB_CONTENT_MARGIN_BOTTOM);
		if (mState == 0) {

            // Page view counts pages in the background and hides the page tip until counting
            // finishes.
            mTotalPage = epubParser.openBookNew(path);
			loadTotalPageThread();
            readPageTip.setVisibility(View.GONE);
        } else if (mState == 1) {
			mInputProcessorCurl.setBookType(this, mBookType);
			mBitmapProvider.setReadType(mReadType);
			mBitmapProvider.setBookType(mBookType);
			mNoteViewEp.setMarginLeft(mBitmapProvider.getMarginLeft());
			mNoteViewEp.setMarginTop(mBitmapProvider.getMarginTop());
			// Curl state keeps the provider from drawing the current page until the counting
			// thread reports that it can.
			mBitmapProvider.setDrawCurrentPageStates(false);
			mBitmapProvider.setSendDrawMessageStates(false);

			mTotalPage = epubParser.openBookNew(path);
			loadTotalPageThread();

            readPageTip.setVisibility(View.GONE);
            seekBarEp.setVisibility(View.GONE);
        }

		// 设置BitmapManager
		bmManager.setCount(mTotalPage);
		// The manager gets the first total; the counting thread updates it later.
		bmManager.setReadType(mReadType);
		bmManager.setBookType(mBookType);
		bmManager.setHomeFolder(homeFolder);

		// Only page view posts LOAD_BOOK_FIRST here; curl state waits for the counting thread.
		if (mState == 0) {
			handler.sendEmptyMessage(LOAD_BOOK_FIRST);// 刷新页面
		}

        // 默认状态
        if (mReaderViewEx != null) {
            // Both views start with the same page style; mCurlView is null in page view.
            mReaderViewEx.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
        if (mCurlView != null) {
            mCurlView.setPageStyle(false, Color.GRAY, Typeface.DEFAULT_BOLD);
        }
    }

	/**
	 * 输出书籍信息（调试用）
	 *
	 * @param fileName 书籍文件
	 */
	private void printBookInfo(String fileName) {
		// Only writes the parser's book info to the log.
		Log.d("Test-Page", "fileName: " + fileName);
		Book bi = epubParser.getBookInfoTest(fileName, "com/elnoren/other/document/Book");
		if (bi != null) {
			Log.d("Test-Page", "bookInfo: " + bi.toString());
		} else {
			Log.d("Test-Page", "book info is null.");
		}
	}

	/**
	 * 检测本地是否存在指定文件
	 *
	 * @param sPath
	 *            -bPath
	 * @return true-存在，false-不存在
	 */
	private boolean fileExists(String sPath) {
		// Returns true only for an existing regular file; do/while(false) lets break jump straight
		// to the return.
		boolean rtVal = false;
		File file;

		do {
			if (sPath == "") {
				break;
			}

			file = new File(sPath);
			if (file.exists() && file.isFile()) {
				rtVal = true;
			}
		} while (false);

		return rtVal;
	}

	/**
	 * 检测本地是否存在指定路径 没有就创建路径
	 *
	 * @param sPath
	 *            -bPath
	 * @return 0-成功，-1-路径为空，-3-创建失败
	 */
	private int checkAndCreateDirectory(String sPath) {
		// Returns 0 when the folder exists or was made, -1 for the empty path and -3 when mkdir
		// fails; mkdir creates only the last path segment.
		int rtVal = 0;
		File file;

		do {
			if (sPath == "") {
				rtVal = -1;
				break;
			}

			file = new File(sPath);
			if (!(file.exists() && file.isDirectory())) {
				if (!file.mkdir()) {
					rtVal = -3;
				}
			}
		} while (false);

		return rtVal;
	}

	/**
	 * Reads the whole file into a buffer sized by available(), turns the bytes into an ASCII
	 * string and returns Security.MakeAuthCodeV1 of that string; on a read error the exception is
	 * printed and an empty string is passed on.
	 */
	private String getFileMd5(String paramString) {
		String str2 = "";
		try {
			FileInputStream in = new FileInputStream(paramString);
			int i = in.available();
			byte[] buffer = new byte[i];
			in.read(buffer);
			str2 = EncodingUtils.getAsciiString(buffer);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Security sAuth = new Security();
		return sAuth.MakeAuthCodeV1(str2);

	}

	/**
	 * Looks for the other user's note file as <users root>/share/<ssId>_<user>.ann and loads it
	 * into the PDF or normal note parser by book type; nothing changes when the file is absent.
	 */
	private void getUserSharedNote(String queryUserName) {
		getShareNoteFromCloud(queryUserName);
		String rootPath = UsersUtil.getUsersRootDir();
		File shareDir = new File(rootPath + "/share");
		File localShareNote = new File(shareDir, ssId + "_"
				+ queryUserName + ".ann");
		if (localShareNote.exists()) {
			if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
				reloadPdfNoteFile(localShareNote.getAbsolutePath());
			} else {
				reloadNoteFile(localShareNote.getAbsolutePath());
			}
			if (mNoteListPopupWindow != null) {
				mNoteListPopupWindow.refreshNoteList();
			}
		}
	}

	/**
	 * Only records the name being queried.
	 */
	private void getShareNoteFromCloud(String queryUserName) {
		this.queryUserName = queryUserName;
	}

    /**
     * 加载epub笔记文件
     */
    private void initNoteXmlParser() {

        // Note 目录
        String rootDir = UsersUtil.getCurUserRootDir();
        // Notes live in a note folder under the current user's root, created when missing.
        String noteDirPath = rootDir + File.separator + "note";
        File noteDir = new File(noteDirPath);
        if (!noteDir.exists()) {
            noteDir.mkdirs();
        }

        // The parser is built once per book; a loaded parser is kept.
        if ((mNoteXmlParser == null) || !mNoteXmlParser.isLoaded()) {

            String temSSid;
            // Books without an id key their notes by an MD5 of the book path.
            if (ssId == null) {
                temSSid = Md5Util.strToMd5(mNoteContainer.mBookPath);
            } else {
                temSSid = ssId;
            }

            mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer,
                    mNotePopViewContainer, mTagEditor,temSSid);
            mNoteXmlParser.setHomeFolder(homeFolder);
            mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
            // The user's own note file; NoteHandler case 3 reloads it.
            nowUserNotePath = noteDirPath + File.separator + temSSid
                    + ".ann";

            isMyNote = true;
            mNoteXmlParser.loadDom(nowUserNotePath);

            mNoteContainer.mXmlParser = mNoteXmlParser;
            // 记录当前打开书籍笔记文件的校验码
            if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {
                // The fingerprint is recorded once per opened book, and only for a user root that
                // is not public and a user other than "unRegister".
                String currentUser = UsersUtil.getCurUserName();
                if (!rootDir.endsWith("/public")
                        && !currentUser.equalsIgnoreCase("unRegister")) {
                    openBookNoteMd5 = getFileMd5(noteDirPath + File.separator
                            + temSSid + ".ann");
                }
            }
        }
    }

	/**
	 * Same as initNoteXmlParser for PDF-style notes: the file is <key>_txt.ann and the path hash
	 * comes from mPdfPath.
	 */
	private void initPdfNoteXmlParser() {

		// 笔记目录
		String rootDir = UsersUtil.getCurUserRootDir();
		String noteDirPath = rootDir + File.separator + "note";
		File noteDir = new File(noteDirPath);
		if (!noteDir.exists()) {
			noteDir.mkdirs();
		}

		if ((mPdfNoteXmlParser == null) || !mPdfNoteXmlParser.isLoaded()) {
            String temSSid;
            if (ssId == null) {
                temSSid = Md5Util.strToMd5(mPdfPath);
            } else {
                temSSid = ssId;
            }
			mPdfNoteXmlParser = new NoteXmlParserPdf(this,
					mPdfNoteView, mTagEditor,temSSid);
			mPdfNoteXmlParser.setHomeFolder(homeFolder);
            mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
            mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);

            nowUserNotePath = noteDirPath + File.separator + temSSid
                    + "_txt.ann";

            isMyNote = true;
            if (mPdfNoteView != null)
                mPdfNoteView.setMyNote(isMyNote);
			mPdfNoteXmlParser.loadDom(nowUserNotePath);

			// 记录当前打开书籍笔记文件的校验码
			if (openBookNoteMd5 == null || openBookNoteMd5.length() <= 0) {

				String currentUser = UsersUtil.getCurUserName();
				if (!rootDir.endsWith("/public")
						&& !currentUser.equalsIgnoreCase("unRegister")) {
					openBookNoteMd5 = getFileMd5(noteDirPath + File.separator
                            + temSSid + "_txt.ann");
				}
			}
		}
	}

	/**
	 * 下载目录文件
	 */
	private void downloadCat() {
		// Runs off the main thread: makes sure a catalog file exists for the book, generates it
		// from the PDF outline for MuPDF books, and downloads it from the server unless a
		// non-empty file is already there. Every exception ends the thread silently.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {

                    File bookFolder = new File(homeFolder, ssId);
                    if (!bookFolder.exists()) {
                        bookFolder.mkdirs();
                    }
                    // The file name is <ssId>_cat.xml, in the workspace when one is set and in
                    // homeFolder/<ssId> otherwise.
                    String catFilePath = ssId + "_cat.xml";
                    if (workSpace != null && workSpace.length() > 0) {

                        catFile = new File(workSpace, catFilePath);
                    } else {
                        catFile = new File(bookFolder, catFilePath);
                    }

                    if (!catFile.exists()) {
                        try {
                            catFile.createNewFile();
                            // For a newly created file of a MuPDF book, the outline is written
                            // into it; the download below still follows.
                            if (mBookType == 100) {
                                // 生成目录文件
                                boolean isCreat = mupdfCore.creatCatxml(catFile.getAbsolutePath());
                                if(isCreat) {
                                    mupdfCore.addCatxml(catFile.getAbsolutePath());
                                }
                            }
                        } catch (IOException e) {
                            return;
                        }
                    } else {
                        // 目录生成了就不下载了
                        if (catFile.length() > 0) {
                            // An existing non-empty catalog is kept as it is.
                            return;
                        }
                    }

                    DownloadData dlCat = new DownloadData();
                    HttpAsyncClient client = checksClient();
                    // The URL is built from the book id alone.
                    String strUrl = DownloadData.getCatUrl(ssId);

                    dlCat.download(client, strUrl, catFile);

                } catch (Exception ex) {
				}
			}
		};
		t.start();
	}

	/**
	 * 下载阅读列表文件 提供给BitmapManager
	 */
	private void downloadInfoRuleDat() {
		// Runs off the main thread: keeps InfoRule.dat in homeFolder/online_cache/<ssid>, reuses a
		// non-empty cached copy, and otherwise downloads it from the folder of the book URL;
		// message 113 then rereads the page counts.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// 在线缓存目录
					File home = new File(homeFolder, "online_cache");

					if (!home.exists()) {
						home.mkdirs();
					}

					String ssid = resData.getSSId();
                    File bookFolder = new File(home,ssid);
					if(!bookFolder.exists()){
                        bookFolder.mkdirs();
                    }
					String infoRuleFilePath = "InfoRule.dat";

					infoRuleFile = new File(bookFolder, infoRuleFilePath);
					// The manager is pointed at the file before it is filled, and the same file is
					// reused later.
					bmManager.setInfoRule(infoRuleFile);
					// A file that cannot be created ends the thread without message 113.
					if (!infoRuleFile.exists()) {
						try {
							infoRuleFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					} else {
						// 本地缓存的InfoRule有效就不下载了
						if (infoRuleFile.length() > 0) {
							// 需要再次把信息刷进去
							handler.sendEmptyMessage(113);
							return;
						}
					}

					DownloadData dlInfoRule = new DownloadData();
					HttpAsyncClient client = checksClient();
					// Everything after the last slash of the book URL is replaced, so a book at
					// a/b/book gives a/b/InfoRule.dat.
					String strUrl = resData.getBookUrl().substring(0,
							resData.getBookUrl().lastIndexOf("/") + 1);
					String url = String.format("%s%s", strUrl,
							"InfoRule.dat");
					dlInfoRule.downloadSync(client, url, infoRuleFile);
					handler.sendEmptyMessage(113);
				} catch (Exception ex) {
				}
			}
		};
		t.start();
	}

	/****
	 * 后台计算总页数
	 */
	public void loadTotalPageThread() {
		// Starts a background thread that polls the EPUB parser until page counting ends, then
		// stores the total in bmManager, mTotalPage, the page-type map and the seek bars. Page
		// view disables the catalog button and seek bar until then.
		mStopPreWait = false;
		if ((mState == 0) || (mState == 2)) {
			categoryButton.setEnabled(false);
			seekBar.setEnabled(false);
			readPageTip.setVisibility(View.INVISIBLE);
        }
        // 分页完成后恢复目录按钮和进度条
        final Handler pageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 15) {
                    categoryButton.setEnabled(true);
                    initViewButton();
                    seekBar.setEnabled(true);
                }
            }
        };
        Thread t = new Thread() {
			@Override
			public void run() {
				int sleepcount = 0;
				boolean flag = false;
                // The loop ends on stop, on a forced restart, or through the returns inside.
                while (!mStop && !mStopPreWait) {
                    int status = epubParser.getStatus();
                    // Statuses 1 and 3 and negative values end the wait; any other non-negative
                    // status means counting is still going on.
                    if (status != 1 && status != 3 && status > -1
                            && !mStopPreWait) {
                        // In curl state the first status 2 allows the current page to be drawn
                        // once, either by posting LOAD_BOOK_FIRST or, after a font zoom, by
                        // redrawing the current page.
                        if (status == 2 && !flag && mState == 1) {
                            mBitmapProvider.setDrawCurrentPageStates(true);
                            flag = true;
                            if (!mBitmapProvider.getZoomFontState()) {// 正常刷新页面
                                Log.d("Test-Zoom", "zoom-EpubFont: 1");
                                handler.sendEmptyMessage(LOAD_BOOK_FIRST);
                            } else {     // 等数据返回，重新刷新页面
                                Log.d("Test-Zoom", "zoom-EpubFont: 2");
                                mBitmapProvider.sendDrawCurrentPageMessage();
                            }
                            mBitmapProvider.setZoomFontState(false);
                        }

						// Curl state gives up after getTotalPageTimeout()/100 rounds of about 150
						// ms each and shows a timeout hint; page view polls every 50 ms with no
						// limit.
						if (mState == 1) {
                            if (sleepcount > (mBitmapProvider.getTotalPageTimeout() / 100)) {
                                // 超时，结束线程
                                Log.d("loadThread",
                                        "loadTotalPage: Thread wait 120s, timeout...");
                                showHintMessage(getResources()
                                        .getString(
                                                com.elnoren.reader.phone.R.string.timeout_get_totalpage));
                                return;
                            } else if (mStop || mStopPreWait) {
                                // 强制退出...
                                Log.d("loadThread",
                                        "loadTotalPage: Thread 强制退出2... stop ="
                                                + mStop);
                                return;
                            } else {
                                mBitmapProvider.sleepTime(100);
                                sleepcount++;
                            }
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        if (status > -1 || mStopPreWait) {

                            // Reached on status 1 or 3, or after a forced stop with a non-negative
                            // status.
                            int totalpage = epubParser.getAllPageNum();
							Log.d("PDGPARSER", "loadTotalPage: Thread wait... totalPage ="
									+ totalpage +", status:"+status);
                            if (totalpage > 0) {
                                bmManager.setCount(totalpage);
								mTotalPage = totalpage;
								// Curl state lets the provider refresh with the total and posts
								// LOAD_BOOK_FIRST if status 2 never triggered it.
								if (mState == 1) {
                                    mBitmapProvider.refreshOnTotalPage();
                                    // 正常刷新页面
                                    if (!flag) {
                                        if (!mBitmapProvider.getZoomFontState()) {
                                            Log.d("Test-Zoom", "zoom-EpubFont: 3");
                                            handler.sendEmptyMessage(LOAD_BOOK_FIRST);
                                        } else {     // 等数据返回，重新刷新页面
                                            Log.d("Test-Zoom", "zoom-EpubFont: 4");
                                            mBitmapProvider.sendDrawCurrentPageMessage();
                                        }
                                    }

                                    // 等数据返回后设置进度条
                                    if (mBitmapProvider.getZoomFontState()) {
                                        Log.d("Test-Zoom", "zoom-EpubFont: 5");
                                        int chapterPageNo = mBitmapProvider.getCurrentPageNo();
                                        setCurrentPageAndSeekBar(chapterPageNo,mTotalPage);
                                        onActionPageInfoChange(
                                                6, chapterPageNo,
                                                mTotalPage);
                                        mBitmapProvider.setZoomFontState(false);
                                    }
								} else if ((mState == 0)
										|| (mState == 2)) {
                                    // Page view counts body pages from 1, so the bar maximum is
                                    // total - 1 and the type 6 entry starts at page 1.
                                    seekBar.setMax(mTotalPage - 1);

                                    pageInfo.put(6,mTotalPage);
                                    PageTypeInfo pti = new PageTypeInfo();
                                    pti.mPageType = 6;
                                    pti.mStartPage = 1;
                                    pti.mTotalPage = mTotalPage;
                                    mMapPageTypeInfos.put(6, pti);
                                    mReaderViewEx.setPageTypeInfos(mMapPageTypeInfos);
                                    // The page view is told counting is done before the current
                                    // page is read back from it.
                                    mReaderViewEx.setDoneCalculatingPages(true);

                                    int chapterPageNo = mReaderViewEx.getCurrentPageNo();

                                    Message m = new Message();
                                    m.what = 15;
                                    pageHandler.sendMessage(m);

                                    setCurrentPageAndSeekBar(chapterPageNo,mTotalPage);

                                    onActionPageInfoChange(pti.mPageType,
                                            chapterPageNo, pti.mTotalPage);
                                    // The view takes a zero-based index, so page 1 becomes index
                                    // 0.
                                    mReaderViewEx.setmCurrent(chapterPageNo - 1);
								}
							}
						} else {
							Log.d("loadThread",
									"loadTotalPage: get epub book totalPage: abnormal staus ="
											+ status);
						}
						return;
					}

                }
                Log.d("loadThread", "loadTotalPage: Thread 强制退出... stop ="
                        + mStop);
			}

		};

        t.start();

    }

    /**
     * The parameter shadows the field of the same name; the message carries the value passed in.
     */
    public void setCurrentPageAndSeekBar(int dataIndex,int mTotalPage) {
        Message msgPages = handler.obtainMessage();
        msgPages.what = UPDATE_PAGE_CURRENT;
        msgPages.arg1 = dataIndex;
        msgPages.arg2 = mTotalPage;
        handler.sendMessage(msgPages);
    }

    /**
     * Reads the share flag of this book for the current user from share_records; no matching row
     * or any error gives 0.
     */
    private void getNoteShareStatus() {
		String userName = UsersUtil.getCurUserName();
		UsersDbHelper mUsersDbHelper = ssreader.getUserDbHelper();
		SQLiteDatabase db = mUsersDbHelper.getUserDb();
		String where = "ssid=? and user_name=?";
		try {
			if (db != null) {
				Cursor cursor = db.query("share_records",
						null, where, new String[] { ssId, userName }, null, null, null);
				int szCursor = cursor.getCount();
				if (szCursor > 0) {
					cursor.moveToFirst();
					int shareStatus = cursor.getInt(cursor
							.getColumnIndex("share"));
					share_note = shareStatus;
				} else {
					share_note = 0;
				}
				cursor.close();
			}
		} catch (Exception e) {
			share_note = 0;
		}
	}

	/**
	 * Gets the certificate text for the file: type 1 and 5 books ask the PDG parser and type 2
	 * books the pdz parser, each with user "0". A certificate starting with "ver=" and of type 3
	 * is requested again with the user id for the "un" parameter.
	 */
	private String getBookCert(String bookPath){
		// This also sets mBookType, which getMetaData and the PDF steps depend on.
		mBookType = parser.getBookType(bookPath);

		String strCertData = null;
		int[] bookInfo = {0};
		int[] pagePoints = {0};
		// Other types get no certificate, and the method returns null.
		if (mBookType == 1 || mBookType == 5 ) {
			strCertData = parser.getCert(bookPath,"0",uniqueId);

		} else if(mBookType == 2){
			strCertData = pdfparser.getCert(bookPath,"0",uniqueId);
			pdfparser.StartPdf(bookPath,"","",bookInfo,pagePoints,"");

		}
		if(strCertData != null && strCertData.length()>0){		

			int index=strCertData.indexOf("ver=");
			if(index==0){
				StringParser sp = new StringParser();
				sp.parser(strCertData);

				String un = sp.getParameter("un");
				String t = sp.getParameter("type");
				int type =-1;
				if(t!=null){
					type = Integer.parseInt(t);
				}
				// The second request is made only for types 1 and 2.
				if(type==3){
					String userKey=UsersUtil.getUserId(un,uniqueId);
					if(userKey!=null){
						if(mBookType == 1){
							strCertData =parser.getCert(bookPath,userKey,uniqueId);
						}else if(mBookType == 2){
							strCertData =pdfparser.getCert(bookPath,userKey,uniqueId);
							pdfparser.StartPdf(bookPath,"","",bookInfo,pagePoints,"");
						}
					}
				}
			}
		}else{
			strCertData = null;
		}
		return strCertData;
	}

	/**
	 * True only when the certificate text parses and its book key is not empty; a parse error
	 * returns false.
	 */
	private boolean checkBookCert(String bookPath){
		boolean blnCertState = false;
		String strCertData = getBookCert(bookPath);
		if(strCertData != null){
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				certHandler myExampleHandler = new certHandler();
				xr.setContentHandler(myExampleHandler);
				xr.parse(new InputSource(new ByteArrayInputStream(strCertData.getBytes())));
				certData = new bookCert();
				certData = myExampleHandler.getBookCert();

			} catch (Exception e) {
				return blnCertState;
			}
			if(certData != null && !StringUtil.isEmpty(certData.getBookKey()))
				blnCertState = true;
		}
		return blnCertState;
	}

	/**
	 * Only types 1 and 2 have metadata; the result is true when parsing worked and a certificate
	 * was already read.
	 */
	private boolean getMetaData(){
		String strMetaDataXml = null;
		boolean blnMetaDataState = false;
		if(mBookType == 1){
			strMetaDataXml = this.parser.getMetaData();
		}else if(mBookType == 2){
			strMetaDataXml = this.pdfparser.getMetaData();
		}else{
			return blnMetaDataState;
		}
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			metaDataHandler myExampleHandler = new metaDataHandler();
			xr.setContentHandler(myExampleHandler);
			xr.parse(new InputSource(new ByteArrayInputStream(strMetaDataXml.getBytes())));
			metaData = new Book();
			metaData = myExampleHandler.getBookMetaData();

		} catch (Exception e) {
			return blnMetaDataState;
		}
		if(certData != null)
			blnMetaDataState = true;
		return blnMetaDataState;

	}

	public Book getBookMeta(){
		return metaData;
	}

	/**
	 * Fills pageInfo with per-type counts for the opened book; the return value is true in every
	 * branch.
	 */
	private boolean getPageInfo(){
		if(mReadType==0)
		{
			// EPUB-style books have only body pages.
			if (mBookType == 101 || mBookType == 102 ) {

				pageInfo.put(6, mTotalPage);
			} else if(mBookType == 50){//pdg
				// For local PDG folders pageInfo becomes the same map object as pdgInfo.pageInfo,
				// so later writes to pageInfo also change pdgInfo.
				pageInfo = pdgInfo.pageInfo;
			} else if(mBookType==51){
				if (infoRuleFile.exists()) {
					int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
					int pageInfoLen = pageInfoEx.length;
					for (int i = 1; i < pageInfoLen; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
					mTotalPage = pageInfo.get(6);
					return true;
				}
			}else if(mBookType == 1){
				// Index 0 of the parser array sets startPage as that value minus 1, so {4, 1, 0,
				// 2, ...} gives startPage 3; later indices are page types.
				int[] pageInfoEx = this.parser.getPageInfo();
				if(pageInfoEx != null){
					startPage=pageInfoEx[0]-1;
					int pageInfoLen = pageInfoEx.length;
					for (int i = 1; i < pageInfoLen; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			}else if(mBookType==2){
				int[] pageInfoEx = this.pdfparser.getPageInfo();
				if(pageInfoEx != null){
					int pageInfoLen = pageInfoEx.length;
					for (int i = 1; i < pageInfoLen; i++) {
						pageInfo.put(i, pageInfoEx[i]);
					}
				}
			}
		}else
		{
			// Online PDG books take the map from the server response as is.
			if(mBookType==50){//pdg
				pageInfo = resData.pageInfo;
			}
		}

		return true;
	}

	public HashMap<Integer,Integer> getBookPageInfo(){
		return pageInfo;
	}

	public int getStartPage(){
		return startPage;
	}

	/**
	 * Only curl state forwards touches; in other states the event is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean rtv = true;

		if( mState == 1 ){
			rtv = mInputProcessorCurl.onTouchEvent(event);
		}

		return rtv;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return true;
	}

	/**
	 * Curl state scrolls the curl view by the integer distances.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		boolean rtv = true;

		if( mState == 1 ){
			rtv = mCurlView.onScroll((int)distanceX, (int)distanceY);
		}

		return rtv;
	}

	public void setImageButtonNull() 
	{
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			categoryButton.setImageBitmap(null);
			bookmarksButton.setImageBitmap(null);
			mNoteListBtn.setImageBitmap(null);
			mReadSettingsBtn.setImageBitmap(null);
			bookFontZoomOut.setImageBitmap(null);
			bookFontZoomIn.setImageBitmap(null);
		}
	}

	/**
	 * Icon bitmaps follow the day (0) or night (1) mode; only EPUB-type books in curl state get
	 * them.
	 */
	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			if (mReadMode == 0) {
				categoryButton.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.go_category));
				bookmarksButton.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.bookmarks_list));
				mNoteListBtn.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.note_list));
				mReadSettingsBtn.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.read_settings_btn));

			} else if (mReadMode == 1) {
				categoryButton.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.go_category_night));
				bookmarksButton.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.bookmarks_list_night));
				mNoteListBtn.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.note_list_night));
				mReadSettingsBtn.setImageBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.read_settings_btn_night));

			}
		}
	}

	/**
	 * Curl state draws its toolbar inside the page, so the icons are handed to the curl view as
	 * bitmaps; isDraw also posts a redraw.
	 */
	private void setImageButtonBmpCurl(boolean isDraw) {
		if (mCurlView != null) {
			if (mDrawToolbarInPage) {
				if (mReadMode == 0) {
					mCurlView.setToolBarLeftBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.go_category));
					mCurlView.setToolBarRightBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.bookmarks_list), null, getResourcesBmp(com.elnoren.reader.phone.R.drawable.read_settings_btn), 9);

				} else if (mReadMode == 1) {
					mCurlView.setToolBarLeftBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.go_category_night));
					mCurlView.setToolBarRightBitmap(getResourcesBmp(com.elnoren.reader.phone.R.drawable.bookmarks_list_night), null, getResourcesBmp(com.elnoren.reader.phone.R.drawable.read_settings_btn_night), 9);
				}
				if (isDraw) {
					sendOnDrawMessage();
				}
			}
		}
	}
	
	

	private void setImageButtonBmpNullCurl(boolean isDraw) {
		if (mCurlView != null) {
			if (mDrawToolbarInPage) {
				mCurlView.setToolBarLeftBitmap(null);
				mCurlView.setToolBarRightBitmap(null, null, null, 9);
				// Page-view EPUB books reach this through initViewButton with no redraw.
				mCurlView.setProgressBarBitmap(-1069478, -1315861, null);
				if (isDraw) {
					sendOnDrawMessage();
				}
			}
		}
	}
	
	private void setProgressBarValueCurl(boolean isDraw, int progress) {
		if (mCurlView != null) {
			mCurlView.setProgressBarValue(progress);
			if (isDraw) {
				sendOnDrawMessage();
			}
		}
	}
	
	private void setProgressBarMaxCurl(boolean isDraw, int max) {
		if (mCurlView != null) {
			mCurlView.setProgressBarMax(max);
			if (isDraw) {
				sendOnDrawMessage();
			}
		}
	}
	
	private void setProgressBarBmpCurl(boolean isDraw,Bitmap bmp){
		if (mCurlView != null) {
			mCurlView.setProgressBarBitmap(-1332133, -1315861, bmp);
			if (isDraw) {
				sendOnDrawMessage();
			}
		}
	}
	
	/**
	 * Takes the EPUB seek bar's drawing cache as a bitmap and then turns caching off.
	 */
	private Bitmap getProgressBarShot(){
		Log.d("ReaderEx", "shot start.");
		seekBarEp.setDrawingCacheEnabled(true);
		seekBarEp.buildDrawingCache();
		Bitmap shot = Bitmap.createBitmap(seekBarEp.getDrawingCache());
		seekBarEp.setDrawingCacheEnabled(false);
		if (shot != null) {
			Log.d("ReaderEx", "shot bmp ok.");
		} else {
			Log.d("ReaderEx", "shot bmp null.");
		}
		Log.d("ReaderEx", "shot end.");
		return shot;
	}

	/**
	 * Flips the intended visibility and fades both bars to match.
	 */
	public void viewToolBar() {
		int visibility;
		if(toolBarView){
			toolBarView = false;
			visibility = View.INVISIBLE;
		}else{
			toolBarView = true;
			visibility = View.VISIBLE;
		}
		viewTopToolBar(visibility);
		viewBottomToolBar(visibility);
	}

	/**
	 * Hiding fades out over 400 ms and sets INVISIBLE only when the fade ends, and is skipped when
	 * already invisible; showing sets VISIBLE as the fade-in starts.
	 */
	public void viewTopToolBar(int visibility) {
		if(visibility == View.INVISIBLE){
			if (toolBarTop.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						toolBarTop.setVisibility(View.INVISIBLE);
					}
				});
				toolBarTop.startAnimation(anim);
			}
		}else{
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toolBarTop.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			toolBarTop.startAnimation(anim);
		}
	}

	public void viewBottomToolBar(int visibility) {
		if(visibility == View.INVISIBLE){
			if (toolBarBottom.getVisibility() != View.INVISIBLE) {
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(400);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {            		 

					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						toolBarBottom.setVisibility(View.INVISIBLE);            		 
					}
				});
				toolBarBottom.startAnimation(anim);
			}
		}else{
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(400);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					toolBarBottom.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			toolBarBottom.startAnimation(anim);
		}
	}

	/**
	 * visible 0 shows the bars and any other value hides them; type 0 affects both bars, 1 only
	 * the top and 2 only the bottom.
	 */
	public void viewToolBars(int visible, int type) {
		int visibility;
		if(visible == 0){
			toolBarView = true;
			visibility = View.VISIBLE;
		}else{
			toolBarView = false;
			visibility = View.INVISIBLE;
		}
		if(type == 0){
			viewTopToolBar(visibility);
			viewBottomToolBar(visibility);
		}else if(type == 1){
			viewTopToolBar(visibility);
		}else if(type == 2){
			viewBottomToolBar(visibility);
		}
	}

	/**
	 * A zoom step is ignored while the provider still waits for the previous one.
	 */
	private void bookFontZoomOut() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		if (!zoomState) {
			mCurlView.zoomEpubOutput(-1);
		}
	}

	private void bookFontZoomIn() {
		boolean zoomState = mBitmapProvider.getZoomFontState();
		if (!zoomState) {
			mCurlView.zoomEpubOutput(1);
		}
	}


	@Override
	public void onDeleteAllBookmarks() {
		deleteAllBookmark();
	}

	@Override
	public void onBookmarkSel(int pageType, int pageNo, String record) {
		if (mState == 0) {
			mReaderViewEx.setDisplayedViewIndex(pageType, pageNo);
		} else if (mState == 1) {
			BookPagesInfo bpi = null;
			mCurlView.gotoPage(pageType, pageNo, false, bpi);
		}
	}

	@Override
	public void onAddBookmark(String title) {
		addBookmark(title, null);
	}

	/**
	 * Bookmarks need a book id; the adapter is rebuilt on every opening.
	 */
	public void ShowBookmarks(View v){
		if (ssId != null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = mLayoutInflater.inflate(com.elnoren.reader.phone.R.layout.popup_bookmarks_window, null);

			bookmarkAdapter = new BookmarkAdapterEx(this, com.elnoren.reader.phone.R.layout.bookmark_listitem, Integer.valueOf(ssId), bookmarkMgr);

			BookmarkPopupWindow bw = new BookmarkPopupWindow(this, v, popupView);
			bw.setReaderViewActionListener(this);
			bw.setBookmarkAdapter(bookmarkAdapter);
			bw.initViews();
			bw.show();
		}
	}

	/**
	 * Chooses the first page: the caller's page when both extras are above 0, page 1 of the body
	 * when there is no book id, and otherwise the saved bookmark, falling back to startPage.
	 */
	private void getDefaultBookmark() {
		Log.d("goto-Page", "default-bookmark: extraPageType =" + mExtraPageType + ", extraPageNo =" + mExtraPageNo);
		if (mExtraPageType > 0 && mExtraPageNo > 0) {
			if (mState == 0) {
				mReaderViewEx.setDisplayedViewIndex(mExtraPageType, mExtraPageNo);
			} else if (mState == 1) {
				BookPagesInfo bpi = null;
				mCurlView.gotoPage(mExtraPageType, mExtraPageNo, true, bpi);
			}
		} else {
			if (ssId == null) {
				Log.d("goto-Page", "default-bookmark: ssid or book mark is null");
				if (mState == 0) {
					mReaderViewEx.setDisplayedViewIndex(6,1);
				} else if (mState == 1) {
					BookPagesInfo bpi = null;
					mCurlView.gotoPage(6, 1, true, bpi);	
				}
			} else {
				// EPUB books use the bookmark loaded in readEpubBook; other books read it fresh.
				Map<String, Object> map = mapDefaultBookmark;
				if (mBookType != 101 && mBookType != 102) {
					map = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
				}
				int curPage = startPage;
				int curPageType =6;
				if (map.size() > 0) {
					curPage = (Integer) map.get("pageNo");
					curPageType = (Integer) map.get("pageType");
					if (mBookType != 101 && mBookType != 102) {
						// Non-EPUB body pages outside startPage..mTotalPage fall back to
						// startPage: with start 3 and 200 pages, a saved page 250 opens at page 3.
						if (curPageType == 6) {
							if (curPage < startPage || curPage > mTotalPage) {
								curPage = startPage;
							}
						}
					}
					openBookPI.pageType = curPageType;
					openBookPI.pageNo = curPage;
				}
				if (mState == 0) {
					// In page view an EPUB page above the total is lowered to the total, and a
					// page type outside 1..9 becomes 6.
					if ((mBookType == 101 || mBookType == 102) && curPage > mTotalPage) {
						curPage = mTotalPage;
					}
					if (curPageType <= 0 || curPageType > 9) {
						curPageType = 6;
					}
					BookPagesInfo bpi = null;
					// EPUB bookmarks are found again by their first-word record; without a record
					// the book opens at page 1.
					if (mBookType == 101 || mBookType == 102) {
						String readRecord = (String)map.get("readRecord");
						if (readRecord != null && !readRecord.equals("")) {
							bpi = new BookPagesInfo();
							bpi.setRecord(readRecord);
						} else {
							curPage = 1;
						}
					}
					mReaderViewEx.setDisplayedViewIndex(curPageType, curPage, bpi);
				} else if (mState == 1) {
					BookPagesInfo bpi = null;
					if (mBookType == 101 || mBookType == 102) {
						String readRecord = (String)map.get("readRecord");
						if (readRecord != null && !readRecord.equals("")) {
							bpi = new BookPagesInfo();
							bpi.setRecord(readRecord);
							Log.d("goto-Page", "Ex-default-bookmark: pageNo =" + curPage + ", BookPagesInfo =" + bpi.toString());
						} else {
							curPage = 1;
						}
					}
					Log.d("goto-Page", "Ex-default-bookmark: pageNo =" + curPage + ", curPageType =" + curPageType);
					// Curl state passes true, the same value used for every first open.
					mCurlView.gotoPage(curPageType, curPage, true, bpi);	
				}
			}
		}
	}

	/**
	 * Adds a bookmark for the page shown. EPUB books without a title get pwi.subString(30) of the
	 * page text and its first-word record.
	 */
	public void addBookmark(String title, String remark){
		PageInfo pi = null;
		if (mState == 0) {
			pi = mReaderViewEx.getCurPageInfo();
		} else if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();
		}

		String sRecord = "";
		
		if (title.equals("") && (mBookType == 101 || mBookType == 102)) {
			String sTitle = "";
			PageWordInfo pwi = bmManager.getCurrentPageInfo(pi.pageNo);
			if (pwi != null) {
				sTitle = pwi.subString(30);
				sRecord = pwi.getFirstWordRecord();
			}
			if (!sTitle.equals("")) {
				title = sTitle;
			}
		}
		// A result of -2 shows the toast for an existing bookmark; otherwise the list is
		// refreshed.
		if (bookmarkMgr.insertNewBookmark(Integer.valueOf(ssId).intValue(), title, pi.pageType, pi.pageNo, sRecord, remark) == -2){
			Toast.makeText(this, "书签已存在", Toast.LENGTH_SHORT).show();
		} else {
			bookmarkAdapter.refresh();
		}
	}

	/**
	 * Deletes all of this book's bookmarks only after the user confirms.
	 */
	private void deleteAllBookmark() {
		new AlertDialog.Builder(this)
		.setTitle(com.elnoren.reader.phone.R.string.warning)
		.setMessage(com.elnoren.reader.phone.R.string.bookmark_alert_clear)
		.setPositiveButton(com.elnoren.reader.phone.R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				bookmarkMgr.deleteAllUserBookmark(Integer.valueOf(ssId));
				bookmarkAdapter.refresh();
			}
		})
		.setNegativeButton(com.elnoren.reader.phone.R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
			}
		}).show();
	}

	/**
	 * EPUB catalog entries carry a catalog id, which bmManager.gotoCatalog turns into a page; any
	 * page outside 1..mTotalPage is only logged, so with 120 pages a target of 0 or 121 is
	 * ignored.
	 */
	@Override
	public void onCategoryChange(int pageType, int pageNo) {
		if (mBookType == 101 || mBookType == 102) {
			int stateGo = bmManager.gotoCatalog(pageNo);
			if (stateGo == 0) {// success
				pageNo = bmManager.getCurrentPageNum();
			} else {
				Log.e("jump2Catelog", "get Catalog Page Error. state is " + stateGo);
			}
		}
		if (pageNo > 0 && pageNo <= mTotalPage) {
			if (mState == 1) {
				BookPagesInfo bpi = null;
				mCurlView.gotoPage(pageType, pageNo, false, bpi);
			} else if (mState == 0) {
				mReaderViewEx.setDisplayedViewIndex(pageType, pageNo);
			}
		} else {
			Log.e("jump2Catelog", "catalog Page " + pageNo + " is overflow (1~" + mTotalPage + ")");
		}
	}

	// 书签目录列表
	private void ShowCatalog(View v) {
		// Rebuilds both catalog lists from the book and shows them in a popup; a missing catalog
		// file or a parse error aborts before the popup.
		LayoutInflater mLayoutInflater;
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(R.layout.popup_cacatalog_window, null);

		if (muluAdapter != null) {
			muluAdapter.clear();
		}
		if (mPdfOutlinesCount != null) {
			mPdfOutlinesCount.clear();
		}
		if (mPdfOutlines != null) {
			mPdfOutlines.clear();
		}

		try {
			if (mBookType == 101 || mBookType == 102) {
				GetCatalogEpub();
			} else {
				GetCatalog();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		}
		muluAdapter = new MuluAdapter(this, R.layout.catalog_listitem, mPdfOutlinesCount, mPdfOutlines);
		CategoryPopupWindow cw = new CategoryPopupWindow(this, v, popupView);
		cw.setReaderViewActionListener(this);
		cw.setMuluAdapter(muluAdapter);
		cw.initViews();
		cw.show();
	}

	/**
	 * Reads the catalog XML: tree elements are top-level rows, node elements become children of
	 * the latest tree, and the book's page types are added as extra rows.
	 */
	private void GetCatalog() throws XmlPullParserException, FileNotFoundException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		XmlPullParser xrp = factory.newPullParser();

		// count counts every parser event and doubles as the row id and the parent id of children.
		int childNo = 0, parentId = 0;
		int count = 0;
		Boolean isMulLevel = false;
		InputStream in = null;
		// Without a catalog file no rows, not even the page-type rows, are added.
		if (catFile != null) {
			in = new FileInputStream(catFile);
		} else {
			return;
		}
		xrp.setInput(in, "UTF-8");
		try {
			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlPullParser.START_TAG) {
					String name = xrp.getName();
					if (name.equals("tree")) {
						// Attributes are read by position: 1 is the title, 2 the page and 4 the
						// page type.
						String title = xrp.getAttributeValue(1);
						int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
						int pageType = Integer.valueOf(xrp.getAttributeValue(4));
						MuluElement parentCatalogElement = new MuluElement(String.valueOf(count), title, false, false,
								"00", 0, pageNo, pageType, false);
						mPdfOutlinesCount.add(parentCatalogElement);
						mPdfOutlines.add(parentCatalogElement);
						parentId = count;
						isMulLevel = true;
					} else if (name.equals("node")) {
						String title = xrp.getAttributeValue(1);
						int pageNo = Integer.valueOf(xrp.getAttributeValue(2));
						int pageType = Integer.valueOf(xrp.getAttributeValue(4));
						// Once any tree has been seen, every later node becomes a child of the
						// latest tree; nodes before any tree are top-level rows.
						if (isMulLevel) {
							MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, true, false, String.valueOf(parentId), 1,
									pageNo, pageType, false);
							mPdfOutlines.add(CatalogElement);
						} else {
							MuluElement CatalogElement = new MuluElement(String.valueOf(count), title, false, false, "00", 0,
									pageNo, pageType, false);
							mPdfOutlinesCount.add(CatalogElement);
							mPdfOutlines.add(CatalogElement);
						}

						childNo++;
					}
				} else if (xrp.getEventType() == XmlPullParser.END_TAG) {
					if (xrp.getName().equals("tree")) {
						// The top-level row of a tree that had nodes is marked expandable when the
						// tree closes.
						if (childNo > 0) {
							mPdfOutlinesCount.get(mPdfOutlinesCount.size() - 1).setMhasChild(true);
							childNo = 0;
						}
					}
				}
				xrp.next();
				count++;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] pageTypeItems = getPageType();
		int i = 0;
		if (pageTypeItems != null) {
			for (String s : pageTypeItems) {
				// 已解析到目录时不显示正文页条目
				MuluElement mulu = new MuluElement("-1", pageTypeItems[i], false, false, "00", 0, 1, validPageType.get(i), false);
				// count is above 0 whenever the file was read, so the body page-type row is left
				// out in that case.
				if (count > 0 && pageTypeItems[i].equalsIgnoreCase(getString(R.string.txt_page))) {
				} else if (pageTypeItems[i].equalsIgnoreCase(getString(R.string.att_page))) { // 如果是附件放在最后面
					mPdfOutlinesCount.add(mPdfOutlinesCount.size(), mulu);
					mPdfOutlines.add(mPdfOutlines.size(), mulu);
				} else {
					mPdfOutlinesCount.add(i, mulu);
					mPdfOutlines.add(i, mulu);
				}
				i++;
			}
		}
	}

	// 从 bmManager 获取目录
	private void GetCatalogEpub() {
		// Builds the EPUB catalog from bmManager: level 1 entries are top-level rows, and every
		// deeper entry becomes a child of the latest level 1 entry whatever its depth.
		bookCatelog[] catelogList = bmManager.getCatalog();
		int[] lv = new int[10];
		if (catelogList == null || catelogList.length == 0) {
			return;
		}
		int iLen = catelogList.length;
		int parentId = 0;
		for (int i = 0; i < iLen; i++) {
			bookCatelog cate = catelogList[i];
			if (cate.level == 1) {
				MuluElement parentCatalog = new MuluElement(String.valueOf(i), cate.title, false, false, "00", 0, cate.id, 6, false);
				// A top-level row is expandable when the next entry is deeper.
				if (i < iLen - 1) {
					int nextLevel = catelogList[i + 1].level;
					if (cate.level < nextLevel) {
						parentCatalog.setMhasChild(true);
					}
				}

				mPdfOutlinesCount.add(parentCatalog);
				mPdfOutlines.add(parentCatalog);
				parentId = i;
				lv[cate.level - 1] = i;
			} else {
				MuluElement childCatalog = new MuluElement(String.valueOf(i), cate.title, true, false, String.valueOf(parentId), 1, cate.id,
						6, false);
				if (i < iLen - 1) {
					int nextLevel = catelogList[i + 1].level;
					if (cate.level < nextLevel) {
						lv[cate.level - 1] = i;
					}
				}
				mPdfOutlines.add(childCatalog);
			}
		}

	}

	/**
	 * Lists the names of page types that have pages, in type order, and records each row's type in
	 * validPageType; local books check types 1 to 6 and online books use the server's list.
	 */
	private String[] getPageType() {
		String[] pageTypeArray = getResources().getStringArray(R.array.page_type);
		if (mReadType == 0) {
			int i = 1, count = 0, pages;
			for (; i <= 6; i++) {
				pages = pageInfo.get(i);
				if (pages > 0) {
					count++;
				}
			}
			if (count > 0) {
				String[] ss = new String[count];
				int index = 0;
				for (i = 1; i <= 6; i++) {
					pages = pageInfo.get(i);
					if (pages > 0) {
						ss[index] = pageTypeArray[i];
						// With pages for types 1, 3 and 6, the rows are names 1, 3 and 6 and
						// validPageType becomes {0:1, 1:3, 2:6}.
						validPageType.put(index, i);
						index++;
					}
				}
				return ss;
			}
		} else if (mReadType == 1) {
			int size = resData.pageType.size();
			if (size > 0) {
				String[] ss = new String[size];
				for (int i = 0; i < size; i++) {
					int pageType = resData.pageType.get(i);
					validPageType.put(i, pageType);
					ss[i] = pageTypeArray[pageType];
				}
				return ss;
			}
		}
		// null when no type has pages.
		return null;
	}

	/**
	 * Shows the current position: EPUB-style books go to setSeekBarEp, body pages show
	 * curPage/totalPage with progress counted from startPage, and other page types reset the bar
	 * and show the type name with the page number.
	 */
	public void setSeekBar(int pageType, int curPage, int totalPage) {
		if ((mBookType == 101 || mBookType == 102) && (mState == 1 || mState == 0)) {
			setSeekBarEp(pageType, curPage, totalPage);
			return;
		}
		if (seekBar != null && curPage > 0) {
			if (pageType == 6) {
				// With startPage 3, page 10 of 200 gives progress 7 and the tip "10/200".
				seekBar.setProgress(curPage - startPage);
				if (totalPage <= 0) {
					readPageTip.setVisibility(View.GONE);
				} else {
					// The maximum is reset only while the tip is hidden, which the first update of
					// a book finds.
					if (readPageTip.getVisibility() == View.GONE) {
						if (!(mBookType == 101 || mBookType == 102)) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						seekBar.setMax(totalPage - startPage);
					}
					StringBuilder sb = new StringBuilder();
					readPageTip.setText(sb.append(curPage).append("/").append(totalPage).toString());
				}
			} else {
				// Types 6 and 7 have no case, so type 7 shows an empty tip.
				seekBar.setProgress(0);
				String tipText = "";
				String tip = getString(R.string.page_no_tip);
				tip = tip.replace("{1}", "" + curPage);
				switch (pageType) {
					case 1:
						tipText = getString(R.string.cov_page) + ":" + tip;
						break;
					case 2:
						tipText = getString(R.string.bok_page) + ":" + tip;
						break;
					case 3:
						tipText = getString(R.string.leg_page) + ":" + tip;
						break;
					case 4:
						tipText = getString(R.string.fow_page) + ":" + tip;
						break;
					case 5:
						tipText = getString(R.string.cat_page) + ":" + tip;
						break;
					case 8:
						tipText = getString(R.string.att_page) + ":" + tip;
						break;
					case 9:
						tipText = getString(R.string.bac_page) + ":" + tip;
						break;
					default:
						break;
				}
				readPageTip.setText(tipText);
			}

		}
	}

	/**
	 * Moves both EPUB bars together; when the bars are first shown the curl view's progress bar
	 * gets the bar maximum plus one.
	 */
	public void setSeekBarEp(int pageType, int curPage, int totalPage) {

		if (seekBarEp != null && curPage > 0) {
			if (pageType == 6) {
				seekBarEp.setProgress(curPage - startPage);
				seekBarEpNight.setProgress(curPage - startPage);
				if (totalPage <= 0) {
					readPageTip.setVisibility(View.GONE);
					seekBarEp.setVisibility(View.GONE);
					seekBarEpNight.setVisibility(View.GONE);
				} else {
					if (readPageTip.getVisibility() == View.GONE) {
						if (!(mBookType == 101 || mBookType == 102)) {
							readPageTip.setVisibility(View.VISIBLE);
						}
						if (mReadMode == 0) {
							if (seekBarEp.getVisibility() == View.GONE) {
								seekBarEp.setVisibility(View.VISIBLE);
							}
						} else {
							if (seekBarEpNight.getVisibility() == View.GONE) {
								seekBarEpNight.setVisibility(View.VISIBLE);
							}
						}
						seekBarEp.setMax(totalPage - startPage);
						seekBarEpNight.setMax(totalPage - startPage);
						// Curl progress counts pages, one more than the seek bar's maximum.
						setProgressBarMaxCurl(false, seekBarEp.getMax() + 1);
					}
				}
			} else {
				seekBarEp.setProgress(0);
				String tipText = "";
				String tip = getString(R.string.page_no_tip);
				tip = tip.replace("{1}", "" + curPage);
				switch (pageType) {
					case 1:
						tipText = getString(R.string.cov_page) + ":" + tip;
						break;
					case 2:
						tipText = getString(R.string.bok_page) + ":" + tip;
						break;
					case 3:
						tipText = getString(R.string.leg_page) + ":" + tip;
						break;
					case 4:
						tipText = getString(R.string.fow_page) + ":" + tip;
						break;
					case 5:
						tipText = getString(R.string.cat_page) + ":" + tip;
						break;
					case 8:
						tipText = getString(R.string.att_page) + ":" + tip;
						break;
					case 9:
						tipText = getString(R.string.bac_page) + ":" + tip;
						break;
					default:
						break;
				}
				readPageTip.setText(tipText);
			}

		}
	}

	/**
	 * 0 shows the spinner and any other value hides it.
	 */
	public void viewLoadingBar(int status) {
		if (status == 0)
			loadingImg.setVisibility(View.VISIBLE);
		else
			loadingImg.setVisibility(View.GONE);
	}

	public BitmapProvider getBitmapProvider() {
		return mBitmapProvider;
	}

	/**
	 * Only type 101 books show the chapter title and page number in the popup.
	 */
	private void setReadPageTips(int pageNum) {
		if (mBookType == 101) {
			bookCatelog catelog = bmManager.getChapterInfoByPageNumber(pageNum, 1);
			String s = "第" + pageNum + "页 ";
			if (catelog != null) {
				trianglePopWindow.setBookName(catelog.title);
			}
			trianglePopWindow.setBookNo("第" + pageNum + "页");
		}
	}

	/**
	 * Places the page popup above the EPUB bar at the thumb position. With a screen 720 wide, a
	 * right margin of 10 (inset 30), maximum 100 and progress 50, x is (720 - 60) * 50 / 100 + 30
	 * = 360; y is 38 pixels above the bottom.
	 */
	private void setTouchPageTips(int progress) {
		int x = mBitmapProvider.getBmpMarginRight() + 20;
		int max = seekBarEp.getMax();
		pointX = (max > 0 ? ((screenWidth - x * 2) * progress / max) : 0) + x;
		pointY = screenHeight - 38;
		trianglePopWindow.setPoint(pointX, pointY);
		// Removing first keeps the popup from being added twice and puts it on top.
		readExLayout.removeView(trianglePopWindow);
		readExLayout.addView(trianglePopWindow);
	}
	
	@Override
	public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
		// Progress counts from startPage, so progress 0 is startPage.
		int pos = progress + startPage;
		// Type 101 books update the popup only for drags by the user; other books rewrite the tip
		// text.
		if (mBookType == 101) {
			if (fromUser) {
				setReadPageTips(pos);
				setTouchPageTips(progress);
			}
		} else {
			readPageTip.setText(new StringBuilder().append(pos).append("/").append(mTotalPage).toString());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mBookType == 101) {
			if (seekBar.getMax() > 1) {
				setReadPageTips(seekBarEp.getProgress() + startPage);
			}
			setTouchPageTips(seekBarEp.getProgress());
		}
	}

	/**
	 * Jumps to body page startPage + progress in whichever view is active.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();

		if (mState == 0) {
			mReaderViewEx.setDisplayedViewIndex(6, startPage + progress);
		} else if (mState == 1) {
			BookPagesInfo bpi = null;
			// Curl state passes whether the provider still treats the book as just opened.
			if (mBitmapProvider.getOpenStates()) {
				mCurlView.gotoPage(6, startPage + progress, true, bpi);
			} else {
				mCurlView.gotoPage(6, startPage + progress, false, bpi);
			}

		}
		// The drag popup of type 101 books is removed when the drag ends.
		if ((mState == 1 || mState == 0) && (mBookType == 101)) {
			readExLayout.removeView(trianglePopWindow);
		}
	}

	// 等待客户端就绪
	private HttpAsyncClient checksClient() {
		// Spins until the provider is ready; only the download threads call it.
		while (!httpClientProvider.isReady()) {
		}
		return httpClientProvider;
	}

	public int getScreenWidth() {
		return getWindow().getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * The visible frame leaves out the status bar, so this can be smaller than the display height.
	 */
	public int getScreenHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.height();
	}

	/**
	 * 增加亮度
	 */
	private void setLightIncrease() {
		// Steps up by 10 and clamps at the maximum.
		int progress = seekbarLightness.getProgress();
		int max = seekbarLightness.getMax();
		if (progress + 10 <= max) {
			seekbarLightness.setProgress(progress + 10);
		} else {
			seekbarLightness.setProgress(max);
		}
	}

	/**
	 * 降低亮度
	 */
	private void setLightDecrease() {
		// Steps down by 10 and clamps at 1: progress 5 becomes 1.
		int progress = seekbarLightness.getProgress();
		if (progress - 10 >= 1) {
			seekbarLightness.setProgress(progress - 10);
		} else {
			seekbarLightness.setProgress(1);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves note editing, then PDF note mode 1. Only when neither applies are the
		// temporary files, the PDF core and the downloads cleaned up and the activity finished.
		if (mNoteView.mNoteStyle != 0) {
			noteCompleted();
		} else if (mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
			mPdfNoteView.setMode(0);
		} else {
			// The temporary EPUB made for type 5 books is removed.
			File pdzxFile = new File(ConstantModule.homeFolder, "pdzx_temp.epub");
			if (pdzxFile.exists()) {
				pdzxFile.delete();
			}

			if (mupdfCore != null) {
				mupdfCore.onDestroy();
			}
			mupdfCore = null;
			// Online books stop their page downloads.
			if (mReadType == 1) {
				stopDownload();
			}
			deletePdfCache();
			super.onBackPressed();
		}
	}

	/**
	 * For type 51 books, and type 2 books with a cache path, the PDF objects are freed and every
	 * file directly inside the cache folder is deleted.
	 */
	private void deletePdfCache() {
		if (mBookType == 51 || (mBookType == 2 && pdfCacheFile != null)) {
			if (bmManager != null) {
				bmManager.destroyPdfObj();
			}
			File pdfCache = new File(pdfCacheFile);
			File[] lists = pdfCache.listFiles();
			if (lists != null) {
				for (int i = 0; i < lists.length; i++) {
					File file = lists[i];
					file.delete();
				}
			}
		}
	}

	/**
	 * Hides the note view and tools, frees its overlay, and resets mNoteStyle to 0, which is what
	 * ends note mode for onBackPressed.
	 */
	protected void noteCompleted() {
		mNoteView.setVisibility(View.GONE);
		mNoteView.destoryOverlayBitmap();
		mNoteView.mNoteStyle = 0;
		mNoteView.clearExactModel();
		mNoteToolsBar.setVisibility(View.GONE);
		toolBarTop.setVisibility(View.VISIBLE);
		toolBarBottom.setVisibility(View.VISIBLE);
		mNotePopViewContainer.setmSelectedNote(null);
		mNoteView.mTagEditor.setVisibility(View.GONE);
		mNoteView.mTagEditor.mTagText.setEnabled(false);
	}

	/**
	 * Cancels the manager's work only when it is running.
	 */
	private void stopDownload() {
		if (bmManager.isWorking()) {
			bmManager.cancel();
		}
	}

	/**
	 * 跳转到指定类型的页面
	 */
	public void gotoPage(int type, int pageNum) {
		// The bar is updated with the manager's count before jumping.
		int totalPage = bmManager.getCount();
		setSeekBar(type, pageNum, totalPage);
		if (mState == 0) {
			mReaderViewEx.setDisplayedViewIndex(type, pageNum);
		} else if (mState == 1) {
			BookPagesInfo bpi = null;
			mCurlView.gotoPage(type, pageNum, false, bpi);
		}
	}

	/**
	 * In EPUB note mode a confirmed tap ends the note, clears the drawing and leaves note mode.
	 */
	public void onSingleTapConfirmedCurl(MotionEvent e) {
		boolean blMode = mInputProcessorCurl.getNoteMode();
		if (blMode && (mBookType == 101 || mBookType == 102)) {
			Log.d("testNote", "SingleTapConfirmed: setNoteMode false");
			setInputProcessorNoteMode(false);
			mNoteViewEp.onTouchUp(e);
			mNoteViewEp.clearView();
			mNoteViewEp.setDrawNoteMode(false);
		}
	}

	public void setInputProcessorNoteMode(boolean mode) {
		mInputProcessorCurl.setNoteMode(mode);
	}

	/**
	 * Sends the page image position to the note container as message 1 with [PointF, zoom, width,
	 * height], the same layout onImgInfoChange uses.
	 */
	public void sendImgPosition(int x,int y,float zoom,float width,float height){
		Message msgXY = mNoteContainer.mHandler.obtainMessage();
 
		msgXY.what=1;
		PointF point = new PointF(x,y);
		ArrayList<Object> aList = new ArrayList<Object>();
		aList.add(point);
		aList.add(zoom);
		aList.add(width);
		aList.add(height);
		msgXY.obj = aList;
		msgXY.sendToTarget();
	}
	
	public boolean getToolBarVisible() {
		return toolBarView;
	}

	/**
	 * The display size in pixels sets bgWidth and bgHeight for curl taps and the provider.
	 */
	private void getScreenParams() {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		bgWidth = dm.widthPixels;
	    bgHeight = dm.heightPixels; 
	    Log.i("get-ScreenParams", "w ="+bgWidth+", h="+bgHeight); 
	}
	
	/**
	 * Only page view refreshes sizes here; curl state relies on SizeChangedObserver.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mState == 0) {
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenWidth = metric.widthPixels; // 屏幕宽度（像素）
			screenHeight = metric.heightPixels; // 屏幕高度（像素）

			if(bmManager!=null){
				bmManager.setZoomInfo(screenWidth, screenHeight);
				bmManager.updateScreenInfo(screenWidth, screenHeight);
			}			
			
			if (mReaderViewEx != null) {
				mReaderViewEx.setScreenWH(screenWidth, screenHeight); 
				mReaderViewEx.resetDisplayedViewIndex();
			}
		}
	}

	// menu 
	public boolean onCreateOptionsMenu(Menu menu) {      
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_mod, menu);  
	    return true;  
    }  
	
	// 当菜单选项被单击的时候,调用此函数 参数item 为用户选择的菜单项  
    public boolean onOptionsItemSelected(MenuItem item) {  
	    // Unknown items return false so the system can handle them.
	    boolean b = true;  
	    int itemId = item.getItemId();
        if (itemId == R.id.book_detail) {
            showDialog(DIALOG_BOOK_DETAIL);
        } else if (itemId == R.id.gotopage) {
            showDialog(DIALOG_GOTO_PAGE);
        } else {
            b = false;
        }
	    return b;           
    }

	/**
	 * The slider shows 200 - mAlpha, so alpha 50 shows as 150; moving it sets alpha back as 200 -
	 * progress.
	 */
	public void setLightness(){
		Toast.makeText(this, getString(R.string.set_lightness), Toast.LENGTH_SHORT).show();
		seekbarLightness.setProgress(200 - mAlpha);
		lightnessToolsView.setVisibility(View.VISIBLE);
		seekbarLightness.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {

			}

			public void onStartTrackingTouch(VerticalSeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress,
					boolean fromUser) {
				mAlpha=200-progress;
				lightnessView.getBackground().setAlpha(mAlpha);
				lightnessView.invalidate();
			}
		});
	}

	public void dismissSetLightnessView() {
		if (lightnessToolsView.isShown()) {
			lightnessToolsView.setVisibility(View.GONE);
		}
	}

	/**
	 * All settings live in the private "ss_Config" preferences; commit writes before returning.
	 */
	private void SaveConfig(String configKey, int value) {
		SharedPreferences share = getSharedPreferences("ss_Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(configKey, value);
		editor.commit();
	}

	/**
	 * A key never saved reads as 0, which the callers treat as "use the default".
	 */
	private int GetConfig(String configKey) {
		SharedPreferences share = getSharedPreferences("ss_Config", Context.MODE_PRIVATE);
		return share.getInt(configKey, 0);
	}

	private int getConfigOfKey(String key) {
		SharedPreferences share = getSharedPreferences("ss_Config", Context.MODE_PRIVATE);
		// ReadModeEp defaults to 1, which initConfig reads as page view; every other key defaults
		// to 0.
		if(key.equals("ReadModeEp")){
			return share.getInt(key, 1);
		}else{
			return share.getInt(key, 0);
		}
	}
	
	/**
	 * Only reads and logs the note mode.
	 */
	public void onLongPress(MotionEvent e) {		
		if(mBookType==101||mBookType==102){
			boolean blMode=true;			
			if(mState==1){
				blMode=mInputProcessorCurl.getNoteMode();
			}			
			Log.d("testNote", "LongPress: getNoteMode ="+blMode);
			
			if (!blMode) {
				Log.d("testNote", "LongPress: setNoteMode true");
			}
		}		
	}
	
	/**
	 * Debug output of page info records.
	 */
	private void printBookPagesInfo(BookPagesInfo[] bpInfos, String flag) {
		Log.d("Test-Page", "length =" + bpInfos.length);
		for (int i = 0; i < bpInfos.length; i++) {
			BookPagesInfo bpi = bpInfos[i];
			if (bpi != null) {
				if (flag != "") {
					Log.d("Test-Page", flag + ": i =" + i + "," + bpi.toString());
				} else {
					Log.d("Test-Page", "i =" + i + "," + bpi.toString());
				}
			} else {
				if (flag != "") {
					Log.d("Test-Page", flag + ": i =" + i + ", bpi is null.");
				} else {
					Log.d("Test-Page", "i =" + i + ", bpi is null.");
				}
			}
		}
	}

	public void setIsNextPage(boolean np) {
		mIsNextPage = np;
	}

	public void setPageSize(int w, int h) {
	}

	public void PageScroll(int deltaX, int deltaY) {
	}

	/**
	 * Records this book and page as the most recent read; books without an id and picture mode
	 * (fromType 3) are skipped.
	 */
	private void setRecentRead(PageInfo pi) {
		if (ssId == null) {
			Log.d("ReaderEx", "ssId is null! function return!");
			return;
		}
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		String extInfo = "";
		// extInfo is the file path for fromType 2 and the book URL for fromType 1.
		if(fromType == 2) {
			extInfo = intent.getStringExtra("extInfo");
		} else if (fromType == 1) {
			extInfo = intent.getStringExtra("bookProtocal");
		} else if (fromType == 3) {
			return;
		}
		
		Book book = new Book();
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;
		recentBookDao.insertOrUpdate(book);
		
		// EPUB-style books also store their total page count.
		if (mBookType == 101 ||
				mBookType == 102) {
			recentBookDao.updatePageNum(ssId, mTotalPage);
		}
	}
    
	/**
	 * Curl state subtracts the provider margins on both sides: with w 720, right margin 20, h 1280
	 * and top margin 30, the parser lays out 680x1220.
	 */
	public void setEpubOutputSize(int w, int h) {
		if(epubParser != null) {
			int vWidth = w;
			int vHeight = h;
			if (mState == 0) {
				int ileft=0;
				vWidth = w - ileft;
			} else if (mState == 1) {
				int iright = mBitmapProvider.getMarginRight();
				vWidth = w - iright * 2;
				int itop = mBitmapProvider.getMarginTop();
				vHeight = h - itop * 2;
			}
			epubParser.setOutputWidth(vWidth);
			epubParser.setOutputHeight(vHeight);
		}
	}

	public Bitmap getCurlViewBmp() {
		return mCurlView.getViewBitmap();
	}
	
	/**
	 * Fills the detail dialog: extraRead shows metaData, otherwise the stored book; a page count
	 * of 0 is replaced by mTotalPage, and online books show the online label instead of a path.
	 */
	private void viewBookInfo(View v) {
		
		if (ssId == null || ssId.length() < 0) {
			return;
		}
	
		int ssid = Integer.parseInt(ssId);
	
		TextView bkName = (TextView) v.findViewById(R.id.book_name_detail);
		TextView bkAuthor = (TextView) v.findViewById(R.id.author_detail);
		TextView bkPublisher = (TextView) v.findViewById(R.id.publisher_detail);
		TextView bkPublishDate = (TextView) v.findViewById(R.id.publish_date_detail);
		TextView bkPages = (TextView) v.findViewById(R.id.total_pages_detail);
		TextView bkBookType = (TextView) v.findViewById(R.id.book_type_detail);
		TextView bkFilePath = (TextView) v.findViewById(R.id.file_path_detail);
		
		if (extraRead) {
			if (metaData != null) {
				bkName.setText(metaData.getTitle());
				bkAuthor.setText(metaData.getAuthor());
				bkPublisher.setText(metaData.getPublisher());
				bkPublishDate.setText(metaData.getPublishdate());
				int pageNum = metaData.getPageNum();
				if (pageNum == 0) pageNum = mTotalPage;
				bkPages.setText(String.valueOf(pageNum));
			}
		} else {
			Book book = bookDao.get(ssid, SqliteBookDao.BOOK_INFO_MAPPER);
			File bookFile = Util.getBookFile(book);
			bkName.setText(book.getTitle());
			bkAuthor.setText(book.getAuthor());
			bkPublisher.setText(book.getPublisher());
			bkPublishDate.setText(book.getPublishdate());
			int pageNum = book.getPageNum();
			if (pageNum == 0) {
				pageNum = mTotalPage;
			}
			bkPages.setText(String.valueOf(pageNum));
			switch (book.bookType) {
			case 0: bkBookType.setText("pdz");
					break;
			case 1: bkBookType.setText("epub");
					break;
			case 2: bkBookType.setText("pdf");
					break;
			case 3:	bkBookType.setText("pdg");
					break;
			}
			if (bookFromType == 1) {
				bkBookType.setText("pdg");
				bkFilePath.setText(getString(R.string.read_online));
			} else {
				bkFilePath.setText(bookFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Activity calls this only the first time each dialog id is shown, so text set here, such as
	 * the page range, stays as it was then.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_SEARCH_TEXT:
			LayoutInflater factorySearch = LayoutInflater.from(this);           
			final View textEntryViewSearch = factorySearch.inflate(R.layout.search_text, null);              
			edtSearchKey = (EditText) textEntryViewSearch.findViewById(R.id.search_key);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.search)
				.setView(textEntryViewSearch)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable et=edtSearchKey.getText();
						if(et!=null){
							searchKey = et.toString().trim();	
							if(mPdfNoteView!=null){
								mPdfNoteView.searchBook(searchKey);
							}
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;
		case DIALOG_BOOK_DETAIL:			
			LayoutInflater factory_detail = LayoutInflater.from(this);           
			final View detailView = factory_detail.inflate(R.layout.book_detail3, null);
			viewBookInfo(detailView);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.book_detail_title)
				.setView(detailView)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;
		case DIALOG_READ_MODE:
			// The radio items are ordered page view, then curl, so mState selects the current one.
			int selcted = mState;
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.book_read_mode))
				.setSingleChoiceItems(new String[] { getString(R.string.book_read_flip), getString(R.string.book_read_curl) }, selcted,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only a real change saves the setting and relaunches.
							boolean isChangeMode = false;
							if (which == 0) {
								if(mState == 1){
									isChangeMode = true;
								}
							} else if (which == 1) {
								if(mState == 0){
									isChangeMode = true;
								}
							}
							if (isChangeMode) {
								if (mBookType == 101 || mBookType == 102) {
									// Epub 文件的翻页模式单独保存，取值与选项顺序相反
									if (which == 0) {
										which = 1;
									} else if (which == 1) {
										which = 0;
									}
									SaveConfig("ReadModeEp", which);
								} else {
									SaveConfig("ReadMode", which);
								}
								rebuildReaderExActivity();
							}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.book_read_cancel), null).show();
			break;
		case DIALOG_GOTO_PAGE:
			LayoutInflater factory = LayoutInflater.from(this);           
			final View textEntryView = factory.inflate(R.layout.goto_page, null);
			TextView pageTip = (TextView) textEntryView.findViewById(R.id.page_tip);
			String strPageTip = getString(R.string.page_no_range);
			// The range shown is startPage to mTotalPage, while typing is checked against
			// 1..mTotalPage.
			strPageTip = strPageTip.replace("{1}", startPage+"-"+mTotalPage);
			pageTip.setText(strPageTip);
			inputPageNo = (EditText) textEntryView.findViewById(R.id.page_no);
			inputPageNo.addTextChangedListener(mTextWatcher);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.goto_page_title)
					.setView(textEntryView)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable et = inputPageNo.getText();
							if (et != null) {
								String pageno = et.toString().trim();
								if (pageno != null && pageno.length() > 0) {
									int pageNo = Integer.parseInt(pageno);
									// The OK button checks the lower bound against startPage.
									if(pageNo > mTotalPage || pageNo < startPage) {
										Toast.makeText(ReaderEx.this, getString(R.string.input_page_no_error), 
												Toast.LENGTH_SHORT).show();
									} else {
										
										if(mState==0){
											mReaderViewEx.setDisplayedViewIndex(6,pageNo);
										}else{
											BookPagesInfo bpi = null;
											mCurlView.gotoPage(6,pageNo,false,bpi);
										}
									}
								}
							}
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			
			break;
		}
		return dialog;
	}
	
	/**
	 * Curl state zooms the font in for 1 and out for 0. Page view EPUB books zoom through the
	 * view, whose result -1 marks a size limit; the hint gets -1 for zoom out, and pages are
	 * counted again.
	 */
	@Override
	public int onActionZoom(int zoom) {		
		int ret = 0;						
		if(mState==1){
			if(zoom==1){
				bookFontZoomIn();
			}else if(zoom==0){
				bookFontZoomOut();
			}
		}else if(mBookType == 101 || mBookType==102){
			this.mReaderViewEx.setDoneCalculatingPages(false);
			// The hint then receives the view's result.
			ret=this.mReaderViewEx.zoomEpub(zoom);
			int type=zoom;
			if(zoom==0){
				type=-1;
			}
			this.showZoomFontHint(type, ret);
			
			loadTotalPageThread();
			if (mReaderViewEx != null) {
				mReaderViewEx.resetDisplayedViewIndex();
			}
		}		
		return ret;
	}
	
	/**
	 * Switches view mode by saving the position, closing the EPUB parser and restarting the
	 * reader; mPageModeChanged keeps this instance's pause and destroy from undoing the saved
	 * state.
	 */
	public void rebuildReaderExActivity() {
		if (!mPause) {
			setDefaultBookmark();
		}
		destroyBitmapProvider();
		closeEpubParser();	 	
		
		mPageModeChanged = true;
		Intent intentParent = getIntent();
		
		// The relaunch depends on the bookInfo extra: none repeats the same intent, fromType 1
		// reopens online with the stored server response, fromType 3 rebuilds the picture-mode
		// bundle, and others use Util.getOpenIntent.
		Book bookInfo = (Book) intentParent.getSerializableExtra("bookInfo");
		PathResponse pr = null;
		if(bookInfo != null && bookInfo.fromType == 1) {
			pr = (PathResponse) intentParent.getSerializableExtra("resdata");
		}
		finish();
		if (bookInfo == null) {
			intentParent = getIntent();
			startActivity(intentParent);
		} else {
			if(bookInfo.fromType == 1) {
				if (pr != null)
					gotoBookReader(bookInfo.getBookProtocol(), pr);
			} else if (bookInfo.fromType == 3) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setAction("com.elnoren.reader.ReaderEx");
				Bundle bundle = new Bundle();
				bundle.putString("title", textBookName.getText().toString());
				bundle.putSerializable("pageNums", mTotalPage);
				bundle.putInt("fromType", 3);
				bundle.putSerializable("resdata", resData);
				bundle.putInt("startPage", startPage);
				intent.putExtra("bookInfo", bookInfo);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.reaeviewfadein,
						R.anim.readviewfadeout);
			}
			else {
				Intent intent = Util.getOpenIntent(this, bookInfo);
				if (intent != null) {
					// Books other than type 1 also pass the status bar height.
					if (bookInfo.bookType != 1) {
						Rect frame = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(
								frame);
						int statusBarHeight = frame.top;
						intent.putExtra("statustop", statusBarHeight);

					}
					startActivity(intent);
					overridePendingTransition(R.anim.reaeviewfadein,
							R.anim.readviewfadeout);
				}
			}
		}
	}
	
	/** The book that bookUrl reads online, as the path server answered (resData). */
	public static Book onlineBook(IBookDao bookDao, String bookUrl, PathResponse resData) {
		// For a book already stored, only the id, fromType and URL are set on the returned object.
		Book book = new Book();
		book.ssid = StringUtil.parseInt(resData.getSSId());
		// store the server's metadata if the book is not known locally yet
		if (!bookDao.exist(book.ssid)) {
			book.title = resData.getBookName();
			book.author = resData.getAuthor();
			book.publisher = resData.getPublisher();
			book.publishdate = resData.getPublishDate();
			book.pageNum = resData.getPages();
			bookDao.insertIfNotExist(book);
		}
		book.fromType = 1;
		book.extInfo = bookUrl;
		return book;
	}

	/**
	 * Starts the reader for an online book with read type 1, the server response and the status
	 * bar height.
	 */
	private void gotoBookReader(String bookUrl, PathResponse resData) {
		Book book = onlineBook(bookDao, bookUrl, resData);
		Intent intent = new Intent(this, ReaderEx.class);
	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		Bundle bundle = new Bundle();
		bundle.putInt("readtype", 1);
		bundle.putSerializable("resdata", resData);
		intent.putExtras(bundle);
		intent.putExtra("fromType", 1);
		intent.putExtra("bookProtocal", bookUrl);
		intent.putExtra("bookInfo", book);

		Rect frame = new Rect();
		getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		intent.putExtra("statustop", statusBarHeight);
		startActivity(intent);
	}

	/**
	 * state -1 marks the largest (type 1) or smallest (type -1) font size; any other state is a
	 * normal step, recorded as 100 or -100.
	 */
	private void showZoomFontHint(int type, int state) {
		if(state == -1) {
			if(type == 1) {
				mZoomFontState = 1;
				showHintMessage(getResources().getString(R.string.font_zoom_maximum));
			} else if(type == -1) {
				mZoomFontState = -1;
				showHintMessage(getResources().getString(R.string.font_zoom_minimum));
			}
		} else {
			if(type > 0) {
				mZoomFontState = 100;
				showHintMessage(getResources().getString(R.string.font_zoom_in));
			} else if(type < 0) {
				mZoomFontState = -100;
				showHintMessage(getResources().getString(R.string.font_zoom_out));
			}
		}
	}

	/**
	 * Exceptions from any button action are logged instead of reaching the caller.
	 */
	private class ButtonClickListener implements android.view.View.OnClickListener
	{

		public void onClick(View v)
		{
			try
			{
				int viewId=v.getId();
				if(viewId==com.elnoren.reader.phone.R.id.btn_font_zoomout)//字号缩小按钮
				{
					bookFontZoomOut();
				}
				else if(viewId==com.elnoren.reader.phone.R.id.btn_font_zoomin)//字号放大按钮
				{
					bookFontZoomIn();
				}
				else if(viewId==com.elnoren.reader.phone.R.id.go_bookmarks_button)//阅读页面书签按钮，弹出书签列表
				{
					ShowBookmarks(v);
				}
				else if(viewId==com.elnoren.reader.phone.R.id.go_category_button)//阅读页面目录按钮，弹出目录
				{
					ShowCatalog(v);
				}
				else if(viewId==com.elnoren.reader.phone.R.id.read_page_tip)//阅读页面，点击跳页按钮，弹出输入页码框
				{
					showDialog(DIALOG_GOTO_PAGE);
				}
				else if(viewId==com.elnoren.reader.phone.R.id.light_increase_button)//亮度增加按钮
				{
					setLightIncrease();
				}
				else if(viewId==com.elnoren.reader.phone.R.id.light_decrease_button)//亮度降低按钮
				{
					setLightDecrease();
				}
			}
			catch (Exception e)
			{
				Log.e("ReaderEx", e.toString());
			}
		}// onClick
	}//ButtonClickListener ends

	public void shareMyNote(int share)
	{
		share_note = share;
	}

	private void hideNoteButton() {
		mNoteActvBtn.setVisibility(View.GONE);
	}


	// 书籍类型 51、2、100 使用PDF方式的笔记
	private void clearPdfNoteList() {
		// Clears the note list of the PDF note view for those types.
		if ((mBookType == 51 || mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.clearList();
		}
	}

	/**
	 * The list is cleared before notes of the new page are loaded.
	 */
	private void updatePdfNoteView(int pageType, int pageNo) {
		clearPdfNoteList();
		if ((mBookType == 51 || mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.update(pageType, pageNo);
		}
	}

	/**
	 * Keeps the seek bar and both note views on the page the view reports.
	 */
	@Override
	public void onPageChanged(int pageType, int pageNo) {
		setSeekBar(pageType, pageNo, mTotalPage);
		// epub的做法
		if(mNoteContainer != null) {
			mNoteContainer.notifyPageChanged(pageNo, pageType);
		}
		// PDF的做法
		if(mPdfNoteView != null) {
			mPdfNoteView.setCurrentPageTypeInfo(pageType, pageNo);
		}
	}


	/**
	 * Passes the page image position to both note views: the container by message, the PDF view
	 * directly.
	 */
	@Override
	public void onImgInfoChange(int left, int top, float width, float height,
			float zoom) {
		// epub
		if(mNoteContainer != null) {
			Message msgXY = mNoteContainer.mHandler.obtainMessage();
			msgXY.what = 1;
			PointF point = new PointF(left, top);
			ArrayList<Object> aList = new ArrayList<Object>();
			aList.add(point);
			aList.add(zoom);
			aList.add(width);
			aList.add(height);
			msgXY.obj = aList;
			msgXY.sendToTarget();
		}
		// PDF
		if(mPdfNoteView != null) {
			mPdfNoteView.setImgInfo((int)width, (int)height);
			mPdfNoteView.setImgPos(left, top);
		}
	}

	@Override
	public void onUpdatePdfNote(int pageType, int pageNo) {
		updatePdfNoteView(pageType, pageNo);
	}

	@Override
	public void onClearPdfNote(int PageType, int pageNo) {
		clearPdfNoteList();
	}

	/**
	 * In tag-move mode a moved tag consumes the event; otherwise the PDF view traces the move in
	 * mode 0 and the EPUB note view in note mode, and false lets the page view handle the move
	 * too.
	 */
	@Override
	public boolean onActionMove(MotionEvent e) {
		boolean rtValue = true;
		// PDF
		if(mPdfNoteView != null && mPdfNoteView.getMode() == 1) {
			if(mPdfNoteView.moveNoteTag(e.getX(), e.getY())) {
				return rtValue;
			}
		}
		if(mPdfNoteView != null) {
			if(mPdfNoteView.getMode() == 0) {
				mPdfNoteView.onTouchmove(e);
			}
		}
		// Epub
		if(mState == 1 && (mBookType == 101 || mBookType == 102)) {
			if(mInputProcessorCurl.getNoteMode()) {
				mNoteViewEp.onTouchMove(e);
			}
		}
		rtValue = false;
		return rtValue;
	}

	/**
	 * Always returns false so the page view also gets the touch-up.
	 */
	@Override
	public boolean onActionUp(MotionEvent e) {
		// PDF
		if(mPdfNoteView != null) {
			if(mPdfNoteView.getMode() == 1 && !mPdfNoteView.isExactTraceModel) {
				mPdfNoteView.onTouchUp(e);
			} else if(mPdfNoteView.isExactTraceModel){
				mPdfNoteView.touchUp(e);
			}
		}

		// Epub
		if(mState == 1 && (mBookType == 101 || mBookType == 102)) {
			if(mInputProcessorCurl.getNoteMode()) {
				mNoteViewEp.onNoteModeTouchUp(e);
			}
		}
		return false;
	}

	/**
	 * A tap the PDF note view handles, or any tap on an EPUB book in curl state, is consumed.
	 */
	@Override
	public boolean onActionSingleTapUp(MotionEvent e) {
		boolean rtValue = true;
		// PDF
		if(mPdfNoteView != null) {
			if(mPdfNoteView.onSingleTapConfirmed(e)) {
				return rtValue;
			}
		}
		// Epub
		if(mState == 1 && (mBookType == 101 || mBookType == 102)) {
			onSingleTapConfirmedCurl(e);
			return rtValue;
		}

		rtValue = false;
		return rtValue;
	}

	/**
	 * For PDF-style books a long press starts moving a tag when it hits the start tag, and
	 * otherwise starts a new selection at the press point; EPUB books only check the note mode.
	 */
	@Override
	public boolean onActionLongPress(MotionEvent e) {
		boolean rtValue = true;

		if((mBookType == 51 || mBookType == 2 || mBookType == 100) && mPdfNoteView != null) {
			if(!isMyNote) {
				Toast.makeText(this, com.elnoren.reader.phone.R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
				return rtValue;
			}
			mPdfNoteView.mSx = (int) e.getX();
			mPdfNoteView.mSy = (int) e.getY();
			mPdfNoteView.mEx = mPdfNoteView.mSx;
			mPdfNoteView.mEy = mPdfNoteView.mSy;
			if(mPdfNoteView.pointInStartNoteTag(e.getX(), e.getY())) {
				mPdfNoteView.isExactTraceModel = false;
				mPdfNoteView.setMode(1);
			} else {
				mPdfNoteView.getbmp();
			}
			return rtValue;
		}
		if(mBookType == 101 || mBookType == 102) {
			onLongPress(e);
			return rtValue;
		}

		rtValue = false;
		return rtValue;
	}

	/**
	 * Only button id 0 is checked against the PDF note tags.
	 */
	@Override
	public boolean isTouchNoteTag(MotionEvent e, int btnID) {
		boolean rtValue = false;
		if(btnID == 0 && mPdfNoteView != null) {
			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());
			return rtValue;
		}
		return rtValue;
	}

	/**
	 * -1 toggles the bars; otherwise 0 shows and any other value hides both bars.
	 */
	@Override
	public void onActionViewToolBar(int pageState) {
		// -1 表示切换工具栏显示状态
		if(pageState == -1) {
			viewToolBar();
			return;
		}
		if(mBookType == 101 || mBookType == 102) {
			viewToolBars(pageState, 0);
			return;
		}
		viewToolBars(pageState, 0);
	}

	@Override
	public void onActionHideToolBar() {
		if (toolBarView) {
			toolBarView = false;
			viewTopToolBar(View.INVISIBLE);
			viewBottomToolBar(View.INVISIBLE);
		}
	}

	@Override
	public void onActionViewLightnessBar(int vis) {
		dismissSetLightnessView();
	}

	/**
	 * hintType 0 shows body as text, 2 the end-of-book message, and other values a zoom hint with
	 * hintType as the direction.
	 */
	@Override
	public void onActionShowHint(int hintType, int hintData, String body) {
		if(hintType == 0) {
			// page body
			showHintMessage(body);
		} else if(hintType == 2) {
			String page = getResources()
					.getString(com.elnoren.reader.phone.R.string.read_tip_endpage);
			showHintMessage(page);
		} else {
			// zoom font hint
			showZoomFontHint(hintType, hintData);
		}
	}

	@Override
	public void onActionViewRefresh() {
		sendOnDrawMessage();
	}

	@Override
	public void onActionViewLoading(int vis) {
		sendMessageLoading(vis);
	}

	@Override
	public void onActionViewGotoPageDialog(int left, int top) {
		if(mBookType == 101 || mBookType == 102) {
			showDialog(DIALOG_GOTO_PAGE);
		}

	}

	/**
	 * Posts UPDATE_PAGE_INFO so the bars are updated on the main thread.
	 */
	@Override
	public void onActionPageInfoChange(int pageType, int curPage,
			int totalpage) {
		Message msgPages = handler.obtainMessage();
		msgPages.what = UPDATE_PAGE_INFO;
		msgPages.arg1 = curPage;
		msgPages.arg2 = totalpage;
		msgPages.obj = pageType;
		handler.sendMessage(msgPages);
	}

	/**
	 * Blocks drawing, asks the running count thread to stop, waits 100 ms through the provider and
	 * starts a new count for the zoomed layout.
	 */
	@Override
	public void onActionAfterZoomFont() {
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
	}

	/**
	 * The note layer gets the page size scaled by the current zoom.
	 */
	@Override
	public void onActionRefreshNotePosition(int imgWidth, int imgHeight) {
		float zoomLast = mCurlView.getZoomValue();
		sendImgPosition(mCurlView.getMarginWidth(), mCurlView.getMarginHeight(), zoomLast,
				imgWidth * zoomLast, imgHeight * zoomLast);
	}

	@Override
	public void onActionZoomPageEnd(boolean epNull) {
		mInputProcessorCurl.setScaleEnd(epNull);
	}

	@Override
	public void onActionNoteModeChange(boolean changeState) {
		mInputProcessorCurl.setNoteMode(changeState);
	}

	/**
	 * Hands the current mode, dimming, screen timeout mode, zoom state and day/night mode to the
	 * settings popup; non-EPUB books hide its text size controls.
	 */
	private void showReadSettingsView(View currentPageNum) {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = mLayoutInflater.inflate(com.elnoren.reader.phone.R.layout.popup_sub, null);
		ReadSettingsPopupWindow rw = new ReadSettingsPopupWindow(this,currentPageNum, popupView);
		rw.setReaderViewActionListener(this);
		rw.setPageMode(mState);
		rw.setLightnessValue(mAlpha);
		rw.setScreenCloseMode(mScreenCloseMode);
		Log.d("ReaderEx", "ZoomFontState："+mZoomFontState);
		rw.setZoomBtnEnable(mZoomFontState);
		rw.setReadMode(mReadMode);
		rw.initViews();
		if(mBookType != 101 && mBookType != 102) {
			rw.viewTextSizeView(0);
		}
		rw.show();
	}

	/**
	 * Saves the mode and writes the matching system timeout; 0 restores the value read in
	 * initConfig. Writes happen only when that value was read.
	 */
	@Override
	public void onScreenCloseModeChange(int modeValue) {
		SaveConfig("ScreenCloseMode",
				modeValue);
		mScreenCloseMode = modeValue;
		if(modeValue != 0) {
			int newScreenTimeout = -1;
			switch(modeValue) {
			case 1:
				newScreenTimeout = 1000 * 60 * 5;
				break;
			case 2:
				newScreenTimeout = 1000 * 60 * 10;
				break;
			case 3:
				newScreenTimeout = 1000 * 60 * 30;
				break;
			case 100:
				newScreenTimeout = -1;
				break;
			}

			if(oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						newScreenTimeout)) {
					Log.d("ReaderEx", "Error reseting screen timeout");
				}
			}
		} else {
			if(oldScreenTimeout > 0) {
				if (!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT,
						oldScreenTimeout)) {
					Log.d("ReaderEx", "Error reseting screen timeout");
				}
			}
		}
	}

	@Override
	public void onPageModeChange(int modeValue) {
		// EPUB books store the opposite value in ReadModeEp, since 0 there means curl.
		if(mBookType == 101|| mBookType == 102) {
			if(modeValue == 0) {
				modeValue = 1;
			} else if(modeValue == 1) {
				modeValue = 0;
			}
			SaveConfig("ReadModeEp", modeValue);
		} else {
			SaveConfig("ReadMode", modeValue);
		}
		rebuildReaderExActivity();
	}

	/**
	 * A mode equal to the saved one changes nothing.
	 */
	@Override
	public void onReadModeChange(int modeValue) {
		int configReadMode = getConfigOfKey("ReadModeDayNight");
		if(configReadMode == modeValue) {
			return;
		}
		SaveConfig("ReadModeDayNight",
				modeValue);
		mReadModeChanged = true;
		mReadMode = modeValue;
		setTopButtonMargins(modeValue);
		setReadModeDayOrNight(modeValue);
		// Curl pages were rendered with the old colours, so the background is updated and every
		// cached page reloaded.
		if(mState == 1) {
			setBookSideBitmap(modeValue);
			mCurlView.updateBackground();
			mBitmapProvider.reloadAllCachePages();
		}
	}

	@Override
	public void onLightnessValueChange(int value) {
		mAlpha = 200 - value;
		lightnessView.getBackground().setAlpha(mAlpha);
		lightnessView.invalidate();
	}

	@Override
	public void onLightnessChangeEnd() {
		SaveConfig("Alpha", mAlpha);
	}

	/**
	 * Light mode is black on white with page back alpha 0.2; dark mode is grey on near black with
	 * 0.8. The EPUB parser receives each colour as blue, green, red.
	 */
	private void setReadModeDayOrNight(int modeValue) {
		int foreColor = Color.BLACK;
		int backColor = Color.WHITE;
		double backFaceAlpha = 0.2f;
		if(modeValue == 0) {
			foreColor = Color.BLACK;
			backColor = Color.WHITE;
			backFaceAlpha = 0.2f;
		} else if(modeValue == 1) {
			foreColor = 0xff787878;
			backColor = 0xff101010;
			backFaceAlpha = 0.8f;
		}
		if(mState == 1) {
			mCurlView.setBlankPageColor(backColor);
			mCurlView.setPageBackFaceAlpha(backFaceAlpha);
			mBitmapProvider.setReadMode(mReadMode);
		}
		if(mBookType == 101 || mBookType == 102) {
			if(mState == 1) {
				if(modeValue == 0) {
					readPageTip.setBackgroundResource(com.elnoren.reader.phone.R.drawable.epub_lum_back);
				} else if(modeValue == 1){
					readPageTip.setBackgroundResource(com.elnoren.reader.phone.R.drawable.epub_lum_back_night);
				}
				readPageTip.setTextColor(foreColor);
			}
			epubParser.setForegroundColor(Color.blue(foreColor),
					Color.green(foreColor), Color.red(foreColor));
			epubParser.setBackgroundColor(Color.blue(backColor),
					Color.green(backColor), Color.red(backColor));
		}
	}

	@Override
	public void onNoteAttrChange(int attribute, int value) {

	}

	/**
	 * Message 1 shows notes for arg1 1 and hides them for 0.
	 */
	@Override
	public void onNotifyMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// arg1: 0 隐藏笔记, 1 显示笔记
			if(msg.arg1 == 0) {
				mViewNote = false;
			} else if(msg.arg1 == 1) {
				mViewNote = true;
			}
			viewNote(mViewNote);
			break;
		default:
			break;
		}
	}

	/**
	 * Codes: 0 sets the share flag from arg1, 1 jumps to page type arg1 and page arg2, 2 shows
	 * another user's notes, 3 returns to the user's own notes, 4 records a user name to query.
	 */
	class NoteHandler implements android.os.Handler.Callback
	{
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				shareMyNote(msg.arg1);
				break;
			case 1:
				int pageType = msg.arg1;
				int pageNo = msg.arg2;
				gotoPage(pageType, pageNo);
				break;
			case 2:
				// 展示他人笔记
				isMyNote = false;
				if(mPdfNoteView != null) {
					mPdfNoteView.setMyNote(isMyNote);
				}
				String userName = (String) msg.obj;
				getUserSharedNote(userName);
				break;
			// Switching back reloads the own note file only when another user's notes were
			// showing; the list is refreshed either way.
			case 3:
				if(!isMyNote) {
					isMyNote = true;
					if(mPdfNoteView != null){
						mPdfNoteView.setMyNote(isMyNote);
					}
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						reloadPdfNoteFile(nowUserNotePath);
					} else {
						reloadNoteFile(nowUserNotePath);
					}
				}
				mNoteListPopupWindow.refreshNoteList();
				break;
			case 4:
				//取得共享笔记
				String selUserName= (String) msg.obj;
				if(selUserName != null && selUserName.length() > 0) {
					getShareNoteFromCloud(selUserName);
				}
				break;
			}
			return true;
		}
	};



	/**
	 * Handles cloud notices: 1 jumps to the bookmark again, 2 passes a share user list to the note
	 * popup, 5 sets the share flag, 3 and 4 are ignored, and any other type reloads the note file
	 * it names.
	 */
	class CloudNotifyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle == null)
				return;
			int cloudNotifyType = bundle.getInt("cloud_notify_type", 0);
			if(cloudNotifyType == 1) {
				// 书签数据
				getDefaultBookmark();
			}
			else if(cloudNotifyType == 2) {
				// 共享笔记用户列表
				String shareList = bundle.getString("share_list");
				if(shareList != null && shareList.length() > 0) {
					if(mNoteListPopupWindow != null) {
						mNoteListPopupWindow.setUserList(shareList);
					}
				}
			}
			else if(cloudNotifyType == 3
					|| cloudNotifyType == 4) {
				// 不处理
			}
			else if(cloudNotifyType == 5) {
				// 共享状态
				int share_status = bundle.getInt("share_status", 0);
				share_note = share_status;
			}
			else {
				String noteFile = bundle.getString("note_file");
				if(noteFile != null && noteFile.length() > 0) {
					// 重新加载笔记
					if (mBookType == 51 || mBookType == 2 || mBookType == 100) {
						reloadPdfNoteFile(noteFile);
					} else {
						reloadNoteFile(noteFile);
					}
					if(mNoteListPopupWindow != null) {
						mNoteListPopupWindow.refreshNoteList();
					}
				}
			}
		}
	}

	/**
	 * Both note views are shown or hidden together.
	 */
	private void viewNote(boolean modeValue) {
		if(modeValue) {
			mNoteContainer.canView=true;
			mNoteContainer.setVisibility(View.VISIBLE);
			mPdfNoteView.setVisibility(View.VISIBLE);
		} else {
			mNoteContainer.canView=false;
			mNoteContainer.setVisibility(View.GONE);
			mPdfNoteView.setVisibility(View.GONE);
		}
	}

}
