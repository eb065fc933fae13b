package com.elnoren.reader;

import android.content.ContentResolver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.elnoren.ReaderApplication;
import com.elnoren.document.PdgInfo;
import com.elnoren.http.HttpAsyncClientProvider;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.dao.BookmarkMgrEx;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.document.PageWordInfo;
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
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.EpubParser;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.Util;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import java.io.File;
import java.util.HashMap;

import roboguice.activity.RoboActivity;

public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener {
	@Inject
	private HttpAsyncClientProvider httpClientProvider;
	private ReaderViewEx mReaderViewEx;
	private TextView textBookName;
	private TextView readPageTip;
	private TrianglePopWindow trianglePopWindow;
	private RelativeLayout readExLayout;
	private SeekBar seekBar;
	private SeekBar seekBarEp;
    private SeekBar seekBarEpNight;
	
	private ProgressBar loadingImg;
    
	private ImageButton bookmarksButton;
	private ImageButton categoryButton;
	private Button netBookLibrary;
	private Button localBookLibrary;
	private ImageButton mNoteListBtn;
	private ImageButton mNoteActvBtn;
	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteRectBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteLinkBtn;
	private LinearLayout mNoteLinePaint;
	private LinearLayout mNoteColorPaint;
	private ImageButton mNoteColorBtn;
	private ImageButton mNoteLineSizeBtn;
	private View lightnessView;
	private View lightnessToolsView;
	private VerticalSeekBar seekbarLightness;

	private ImageButton prevPageButton;
	private ImageButton nextPageButton;
	private ImageButton lightIncreaseButton;
	private ImageButton lightDecreaseButton;
	private PdfNoteView mPdfNoteView;

	private ImageButton bookFontZoomIn;
	private ImageButton bookFontZoomOut;

	private LinearLayout toolBarTop;
	private LinearLayout toolBarBottom;
	private RelativeLayout toolBarBottom_bg;

	private NoteView mNoteView;
	private NoteContainer mNoteContainer;
	private NotePopViewContainer mNotePopViewContainer;
	private RelativeLayout mNoteToolsBar;
	private TagEditor mTagEditor;
	private TagEditorPdf mTagEditorPdf;

	private NoteDrawView mNoteViewEp;

	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;
	private ImageButton mReadSettingsBtn;
	
	private BookmarkMgrEx bookmarkMgr;

	private CurlView mCurlView;
	private BitmapProvider mBitmapProvider;
	private BitmapManager bmManager;
	// 0: page view, 1: curl view
	private int mState;

	private boolean toolBarView;
	private int mReadType;
	private int mBookType;
	private int mScreenCloseMode;
	private int oldScreenTimeout;
	private String ssId;

	private int mTotalPage;
	// 默认字体
	private String mFontName;
	private String mFontFilePath;
	private String mFontNameEng;
	private String mFontFilePathEng;
	private int mFontSize;
	private CloudNotifyReceiver rnfReceiver;

	private HashMap<Integer, PageTypeInfo> mMapPageTypeInfos;

	private ContentResolver c;
	private EpubParser epubParser;
	@Inject
	@Named("homeFolder")
	private File homeFolder;
	private ButtonClickListener mClickedListener;
	private NoteListPopupWindow mNoteListPopupWindow;
	private NoteXmlParser mNoteXmlParser;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private String mPdfPath;
	private MuPDFCore mupdfCore;
	private PageInfo openBookPI;
	private HashMap<Integer, Integer> pageInfo;
	private PdgParserEx parser;
	private String pdfCacheFile;
	private pdzParser pdfparser;
	private PdgInfo pdgInfo;
	private String ssIdUnusedPlaceholderNever;
	private ReaderApplication ssreader;
	private int startPage;
	@Inject
	@Named("uniqueId")
	private String uniqueId;
	private HashMap<Integer, Integer> validPageType;
	private boolean mPageModeChanged;
	protected boolean mStop;
	protected boolean mPause;
	private boolean fromOut;
	private boolean extraRead;
	private int mExtraPageType;
	private int mExtraPageNo;
	public final Handler handler;

	/**
	 * Must run before any method that reads these view fields. The triangle pop window is built
	 * here, not taken from the layout.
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

	private void setReadViewVisibility() {
		// State 0 shows the page view and hides the font zoom buttons. State 1 shows the curl view
		// and hides the page view. Any other state changes nothing.
		if (mState == 0) {
			mReaderViewEx.setVisibility(View.VISIBLE);
			bookFontZoomIn.setVisibility(View.GONE);
			bookFontZoomOut.setVisibility(View.GONE);
		} else if (mState == 1) {
			mCurlView.setVisibility(View.VISIBLE);
			mReaderViewEx.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ReaderApplication) getApplication()).removeActivity(this);
		Log.d("ReaderEx", "onDestroy");
		// Teardown order is PDF parser, note overlay, note save, then the EPUB parser and bitmap
		// provider.
		if (pdfparser != null) {
			pdfparser.EndPdf();
		}
		if(mPdfNoteView != null){
			mPdfNoteView.destoryOverlayBitmap();
			// Cleared so the null checks elsewhere skip the destroyed view.
			mPdfNoteView = null;
		}
		
		if(mNoteXmlParser != null){
			mNoteXmlParser.asychronousSave();
		}
		// Runs while mPageModeChanged still holds its current value, so closeEpubParser sees it
		// before it is reset.
		closeBookOnCurl();
	}

	private PageInfo setDefaultBookmark() {
		PageInfo pi = null;
		if (mState == 0) {
			pi = mReaderViewEx.getCurPageInfo();

		} else if (mState == 1) {
			pi = mBitmapProvider.getCurPageInfo();

		}
		// No bookmark is written without a book id or while the page mode is changing, but the
		// page is still returned so onPause can record recent reading. ssId must parse as an
		// integer, or Integer.valueOf throws NumberFormatException.
		if (this.ssId != null && !mPageModeChanged) {
			// 101: epub, 102: htm
			if (this.mBookType == 101 || this.mBookType == 102) {
				this.mFontSize = this.epubParser.getFontSize();
				this.mFontFilePath = this.epubParser.getFontFilePath();
				String sRecord = "";

				PageWordInfo pwi = null;
				// State 2 takes the word record from the BitmapManager, the same way as the page
				// view.
				if (this.mState == 0 || this.mState == 2) {
					pwi = this.bmManager.getCurrentPageInfo(pi.pageNo);
				} else if (this.mState == 1) {
					pwi = this.mBitmapProvider.getCurrentPageInfo(false);
				}
				// With no word info, the bookmark stores an empty record.
				if (pwi != null) {
					sRecord = pwi.getFirstWordRecord();
				}
				Log.d("PDGPARSER", "sRecord =" + sRecord);
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(this.ssId), pi.pageType, pi.pageNo, this.mFontSize, this.mFontFilePath, sRecord);
			} else {
				// Non-EPUB books store font size 0, an empty font path and an empty record.
				bookmarkMgr.setDefaultBookmark(Integer.valueOf(this.ssId), pi.pageType, pi.pageNo, 0, "", "");
			}
		} 

		return pi;
	}

	private void closeBookOnCurl() {
		destroyBitmapProvider();
		closeEpubParser();
		// Reset only after closeEpubParser has read the flag. Clearing it first would close the
		// EPUB parser even during a page mode change.
		mPageModeChanged = false;
	}

	private void destroyBitmapProvider() {
		if (mState == 1) {
		}
	}

	// 关闭ePubParser
	private void closeEpubParser() {
		// The EPUB parser is left open while mPageModeChanged is set, so a page mode switch keeps
		// the same open book.
		if ((this.mBookType == 101 || this.mBookType == 102) && this.epubParser != null && !mPageModeChanged) {
			this.epubParser.closeBook();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
        // Restores the saved system timeout. A value of 0 or less means nothing was saved, and the
        // setting is left alone.
        if(oldScreenTimeout > 0)
        	if(!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT, oldScreenTimeout))
        		Log.d("ReaderEx", "Error reseting screen timeout");
		// The bookmark is taken first, and the recent-read entry reuses the same page.
		PageInfo pi = setDefaultBookmark();
		this.mPause = true;
		if (!fromOut) {
			setRecentRead(pi);
		}
		// Pairs with registerReceiver in onResume, which builds a new receiver on every resume.
		unregisterReceiver(this.rnfReceiver);
		StatWrapper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Mode 0 leaves the system screen timeout untouched. Values are in milliseconds, so mode 1
        // gives 5*60*1000 = 300000. Mode 100 and any unlisted mode write -1.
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
                
        	// The setting is written only when an earlier timeout was saved, so onPause has a
        	// value to put back.
        	if(oldScreenTimeout > 0)
        		if(!Settings.System.putInt(c, Settings.System.SCREEN_OFF_TIMEOUT, screenTimeout))
        			Log.d("ReaderEx", "Error reseting screen timeout");
        }
		rnfReceiver = new CloudNotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CLOUD_NOTIFY");
		this.registerReceiver(rnfReceiver, filter);
		StatWrapper.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with destroy in onStop, so the client is bridged only between onStart and onStop.
		httpClientProvider.bridge(this);
		this.mStop = false;
		this.mPause = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		httpClientProvider.destroy();
		this.mStop = true;
	}

	private void sendInitialMessage() {
		Message getBookInfo = new Message();
		getBookInfo.what = 100;
		// Queued for the handler and handled later, not inside this call. Code 100 starts the book
		// loading sequence.
		handler.sendMessage(getBookInfo);
		Log.i("ReaderEx", "sendInitialMessage");
	}

	private void sendOnDrawMessage() {

		Message msgOnDraw = new Message();
		msgOnDraw.what = 105;
		// Code 105 is queued for the handler.
		handler.sendMessage(msgOnDraw);
	}

	public Bitmap getResourcesBmp(int resid) {
		return BitmapFactory.decodeResource(getResources(), resid);
	}

	public void sendMessageLoading(int visible) {
		Message msg = handler.obtainMessage();
		// Code 104 carries the requested visibility in arg1.
		msg.what = 104;
		msg.arg1 = visible;
		handler.sendMessage(msg);
	}

	public void showHintMessage(String msgHint) {
		Message msg = handler.obtainMessage();
		msg.what = 107;
		// Code 107 carries the hint text in obj.
		msg.obj = msgHint;
		handler.sendMessage(msg);
	}

	private void initMember() {
		// The cache folder is created on first use. Its path is passed to the BitmapManager below.
		File pdfCacheFolder = new File(homeFolder, "pdf_cache");
		if (!pdfCacheFolder.exists()) {
			pdfCacheFolder.mkdirs();
		}
		mExtraPageType = 0;
		mExtraPageNo = 0;
		mFontName = "默认细黑体";
		// Default Chinese and English fonts both live under homeFolder/resources/fonts.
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
		// Created only once, so calling initMember again keeps the existing EPUB parser.
		if (epubParser == null) {
			epubParser = new EpubParser(this);
		}
		bmManager = new BitmapManager(this);
		// Placeholder count. Opening a PDF replaces it with the real page count.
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

		// Keys 1 to 9 start at -1 here, while the pdgInfo map below starts them at 0.
		for (int i = 1; i <= 9; i++) {
			pageInfo.put(i, -1);
		}
		startPage = 1;
		mTotalPage = 0;
		getScreenParams();
		pdgInfo = new PdgInfo();
		for (int i = 1; i <= 9; i++) {
			pdgInfo.pageInfo.put(i, 0);
		}
	}

	private void reloadNoteFile(String notePath) {
		mNoteXmlParser = new NoteXmlParser(this, mNoteView, mNoteContainer, mNotePopViewContainer, mTagEditor, ssId);
		mNoteXmlParser.setHomeFolder(homeFolder);
		mNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		mNoteXmlParser.loadDom(notePath);
		// The new parser is attached to the container, and the loaded flag is cleared, before
		// reLoad runs.
		mNoteContainer.mXmlParser = mNoteXmlParser;
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setmNoteXmlParser(mNoteXmlParser);
		}
		mNoteContainer.setIsLoaded(false);
		mNoteContainer.reLoad();
	}
	
	private void reloadPdfNoteFile(String notePath) {
		mPdfNoteXmlParser = new NoteXmlParserPdf(this, mPdfNoteView, mTagEditor, ssId);
		mPdfNoteXmlParser.setHomeFolder(homeFolder);
		mPdfNoteXmlParser.setPublicDir(UsersUtil.getPublicDir());
		// The view is given the new parser before its DOM is loaded.
		mPdfNoteView.setNoteXmlParser(mPdfNoteXmlParser);
		mPdfNoteXmlParser.loadDom(notePath);
		if (mNoteListPopupWindow != null) {
			mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
		}
		// Notes are redrawn for the page the reader view currently shows.
		PageInfo pi =  mReaderViewEx.getCurPageInfo();
		mPdfNoteView.update(pi.pageType, pi.pageNo);
		mPdfNoteView.updateScreen();//更新笔记Bitmap
	}

	public Bitmap getScreenShot() {
		View view = getWindow().getDecorView();
		// The drawing cache stays enabled afterwards. The returned bitmap is the decor view's own
		// cache.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	private void openPdf(String bookPath) {
		File bookFile = new File(bookPath);
		// A missing file is skipped silently and no reader state changes.
		if (bookFile.exists()) {
			int firstPageNo = 0;
			int firstPageType = 0;
			firstPageNo = 0;
			firstPageType = 0;
			if (textBookName != null) {
				// Shows the text after the last slash, so "/sdcard/books/a.pdf" gives "a.pdf". A
				// path with no slash gives lastIndexOf -1, and the whole path is shown.
				textBookName.setText(bookPath.substring(bookPath.lastIndexOf("/") + 1));
			}

			this.bmManager.setBookKey("");
			this.bmManager.setFilePath(bookPath);
			this.bmManager.setParser(parser);
			this.bmManager.setPdfParser(pdfparser);
			// The bitmap provider is used only in curl state, so it is touched only when mState is
			// 1.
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

	private void mupdf(String bookPath) {
		mPdfPath = bookPath;
		// 100: pdf
		mBookType = 100;
		try {
			mupdfCore = new MuPDFCore(bookPath);
			MuPDFCore.setFontFilePath(mFontFilePath);
			mTotalPage = mupdfCore.countPages();
			// Replaces the placeholder count of 50 set in initMember.
			this.bmManager.setCount(mTotalPage);
			this.bmManager.setMupdfCore(mupdfCore);
			
			this.bmManager.setBookType(mBookType);
			if (this.mState == 1) {
				this.mBitmapProvider.setBookType(mBookType);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
