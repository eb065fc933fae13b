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

/**
 * Reader activity that holds the state for several book formats at once: a PDG parser, a pdz
 * parser, an EPUB parser and a MuPDF core. It implements SeekBar.OnSeekBarChangeListener, so it
 * can itself be registered on its seek bars. That requires all three listener callbacks to be
 * implemented.
 */
public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener
{
    /**
     * The fully qualified class name. Intents can use it as an action string that stays unique to
     * this class.
     */
    public static final String ACTION = ReaderEx.class.getName();
    /**
     * Final with no initializer, so every constructor must assign it exactly once. The compiler
     * rejects any constructor path that leaves it unset.
     */
    private final String TAG;

    /**
     * Filled by RoboGuice field injection rather than by this class. It stays null until injection
     * has run.
     */
    @Inject
    private IBookDao bookDao;
    
    @Inject
    private HttpAsyncClientProvider httpClientProvider;
    
    @Inject
    private IRecentBookDao recentBookDao;

    /**
     * The name string must match the key the binding was registered under, or injection of this
     * field fails. The same holds for "homeFolder" below.
     */
    @Inject
    @Named("uniqueId")
    private String uniqueId;
    
    private ReaderViewEx mReaderViewEx;
    private CurlView mCurlView;
    private GridInputProcessorCurl mInputProcessorCurl;
    private RelativeLayout readExLayout;
    private TextView readPageTip;
    
    private BitmapProvider mBitmapProvider;
    private BitmapManager bmManager;
    private int mReadType;  
    private int mBookType;    
    
    // Bookmarks
    private PathResponse resData;
    private BookmarkAdapterEx bookmarkAdapter;
    private BookmarkMgrEx bookmarkMgr;
    
    /**
     * Handler message codes share one number space with the constants further down: 100 to 102,
     * 104 to 107 and 109 to 113. A new code must not reuse any of these values, or two messages
     * become indistinguishable.
     */
    public static final int GET_BOOKINFO = 100;        
    
    private MuluAdapter muluAdapter; 

    
    // pdf目录数据
    private ArrayList<MuluElement> mPdfOutlinesCount;          
    private ArrayList<MuluElement> mPdfOutlines;
    
    public Book metaData;    
    public bookCert certData;
    /**
     * Static, so the value is shared by every instance and outlives a single activity. Whichever
     * instance writes last wins.
     */
    public static int screenHeight;
    public static int screenWidth; 
    private int bgWidth;
    private int bgHeight;
    private int mTotalPage;
    private int mFontSize;
    private int mAlpha;
        
    private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;
    
    protected boolean mDrawToolbarInPage;
    protected boolean mStop;
    protected boolean mPause;
    protected boolean mIsNextPage;
    private PointF mTouchBegin;
    private PointF mTouchEnd;
    private boolean mLandscape;
    private int mCurOrientation;
    private boolean mPageModeChanged;
    private boolean mStopPreWait;
    private Handler noteHandler;
    private int mState;
    /**
     * Also final and uninitialized here, so it too must be set once in every constructor. Being
     * public, other classes can post to it, so the message codes below are part of its contract.
     */
    public final Handler handler;
      
    // 图书目录
    private ImageButton categoryButton;
    private ImageButton bookFontZoomIn;
    private ImageButton bookFontZoomOut;
    private ImageButton bookmarksButton;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    
    private ButtonClickListener mClickedListener;
   
    // 阅读界面下方工具条缩放控制条
    private SeekBar seekBar;
    //EP用缩放控制条
    private SeekBar seekBarEp;
    
    private SeekBar seekBarEpNight;
    
    // 上边 书籍名，阅读进度等
    private LinearLayout toolBarTop;
    // 下边 书籍缩号，控制条等
    private LinearLayout toolBarBottom;
    //边框
    private RelativeLayout toolBarBottom_bg;
    private boolean toolBarView;

    private TextView textBookName;
    private TextView tvCataTitle;
    private Button localBookLibrary;
    private Button netBookLibrary;
    private ImageButton lightDecreaseButton;
    private ImageButton lightIncreaseButton;    
    // 下方阅读进度显示
    private TextView tvPageNum;
    
    private int bookFromType;
    
    /**
     * 103 and 108 are not defined in this class. Check all handler codes before picking either for
     * a new message.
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
     * The left and right margins add up to 40, and the top and bottom to 85 (45 + 40). Changing
     * one side changes the space left for content by the same amount.
     */
    public static final int EPUB_CONTENT_MARGIN_BOTTOM = 40;
    public static final int EPUB_CONTENT_MARGIN_LEFT = 20;
    public static final int EPUB_CONTENT_MARGIN_RIGHT = 20;
    public static final int EPUB_CONTENT_MARGIN_TOP = 45;
    
        
	private ProgressBar loadingImg;
    private View lightnessView;
    private View lightnessToolsView;
    private VerticalSeekBar seekbarLightness;    
    
    // 在PDF下
 	private MuPDFCore mupdfCore;
 	private String mPdfPath;
 	
 	private String searchKey;
 	private String pdfCacheFile;
 	EditText edtSearchKey;
 	EditText inputPageNo;
 	
    // 书 目录 相关
    private File catFile;
    private PageInfo openBookPI;// 所打开书的页
    private int startPage;
    private int pointX;
    private int pointY;
    
    /**
     * Dialog ids 1 to 4 are a separate space from the cloud event codes, which also start at 1.
     * Never pass one kind where the other is expected.
     */
    private static final int DIALOG_BOOK_DETAIL = 1;
    private static final int DIALOG_GOTO_PAGE = 2;
    private static final int DIALOG_READ_MODE = 3;
    private static final int DIALOG_SEARCH_TEXT = 4;
    public static final int INFORULEFILE_DOWNLOAD_FINISHED = 113;//书籍权限文件下载完成的handler
    private File infoRuleFile;

    private View.OnClickListener mZoomIn;
    
    private View.OnClickListener mZoomOut;

    private PdfNoteView mPdfNoteView; 
    private NoteXmlParserPdf mPdfNoteXmlParser;
    private LinearLayout mNoteColorPaint;
	private LinearLayout mNoteLinePaint;
    private RelativeLayout mNoteToolsBar;
    private ListView lvNoteLineSizeList;		//线型Popu	
    private ImageButton mNoteColorBtn;    //字体颜色
    private ImageButton mNoteLiberalBtn;	//自由笔
    private ImageButton mNoteTagBtn; 		 //文字
    private ImageButton mNoteLineBtn;		//直线
    private ImageButton mNoteRectBtn;
    private ImageButton mNoteHighLtBtn;
    private ImageButton mNoteUndoBtn;		//返回
    private ImageButton ibtnRed,ibtnGrn,ibtnBlk,ibtnBlu,ibtnYel; // 笔记颜色
    private ImageButton mZoomInBtn;//放大
    private ImageButton mZoomOutBtn; //缩小
    private ImageButton mReadSettingsBtn; //阅读设置
    private ImageButton mNoteLineSizeBtn;//设置线型
    private ImageButton mNoteListBtn;
    private ImageButton mNoteLinkBtn;
    private ImageButton mNoteActvBtn;
    private ImageButton mNoteCloseBtn;
    private List<Map<String,Object>> lineSizeList;
    private PopupWindow mNoteColorPopupWindow;		//笔记颜色选择Popu
    private PopupWindow mNoteLineSizePopupWindow;  //线型宽度Popu
	private int[] libBindingNums;
	private int[] libIds;

    private List<Map<String, Object>> oldNoteList;
 
    private boolean fromOut;
    
    @Inject
    @Named("homeFolder")
    private File homeFolder;
    private String workSpace;
    private String nowUserNotePath;
    private ReaderApplication ssreader;
    private ContentResolver c;
    
    private int share_note;
    
    private boolean isMyNote;
    private String queryUserName;
    private boolean extraRead;
    private String extraUserName;
    private String extraCloudSvr;
    
    private long lastZoomTouchUpTime;

    /**
     * Cloud operation event codes run 1 to 7. They overlap the dialog ids numerically, so they
     * must only be compared with other event codes.
     */
    public static final int CLOUD_OPERATION_EVENT_OPENBOOK = 1;
    public static final int CLOUD_OPERATION_EVENT_CLOSEBOOK = 2;
    public static final int CLOUD_OPERATION_EVENT_NOTE_EDIT_FINISTH = 3;
    public static final int CLOUD_OPERATION_EVENT_QUERY_NOTE_SHARED = 4;
    public static final int CLOUD_OPERATION_EVENT_SHARE_MY_NOTE = 5;
    public static final int CLOUD_OPERATION_EVENT_GET_USER_SHARED_NOTE = 6;
    public static final int CLOUD_OPERATION_EVENT_QUERY_MY_NOTE_SHARED_STATUS = 7;

    private CloudNotifyReceiver rnfReceiver;
    
    private int mExtraPageType;
    private int mExtraPageNo;
    
    private int mReadMode;
    private boolean mReadModeChanged; //判定模式是否切换的
    
    private NoteContainer mNoteContainer;
    private TagEditor mTagEditor;               //标签修改
    private TagEditorPdf mTagEditorPdf;   
    private NoteView mNoteView;  
    private NoteDrawView mNoteViewEp;
    private NotePopViewContainer mNotePopViewContainer;  
    private NoteListPopupWindow mNoteListPopupWindow;    //list显示笔记
    private boolean mViewNote;   
    private Map<String, Object> mapDefaultBookmark;   
    private PdgParserEx parser;
    private pdzParser  pdfparser;
    private EpubParser epubParser;
    private NoteXmlParser mNoteXmlParser;

    private PdgInfo pdgInfo;
    private HashMap<Integer, Integer> validPageType;
    private HashMap<Integer, Integer> pageInfo;
    private TrianglePopWindow trianglePopWindow;
    private String openBookNoteMd5;
    
    //epub字体相关
    private String mFontName;//软件本身字体名称
    private String mFontNameEng;//软件本身字体名称
    private int mZoomFontState;
    private String mFontFilePath;//软件本身字体路径
    private String mFontFilePathEng;//软件本身字体路径
    private int oldScreenTimeout;  // 记住用户设置的时钟值
    private int mScreenCloseMode; //屏幕休眠时间的枚举变量

    private String ssId;
    
    private View.OnClickListener mLocalBookLibraryListener;
    private View.OnClickListener mNetBookLibraryListener;
    
    private View.OnClickListener mPrevPage;
	private View.OnClickListener mNextPage;
	
	private ReaderViewEx.OnGoToPageListener gotoPageListener;
    
	private View.OnClickListener mNoteListener;
	private View.OnClickListener mNoteListListener;
	
	TextWatcher mTextWatcher;
	
    /**
     * 设置阅读模式相关的监听事件
     */
    private View.OnClickListener mReadSettingsClickListener;
	
}
