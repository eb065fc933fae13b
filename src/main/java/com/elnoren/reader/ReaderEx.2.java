package com.elnoren.reader;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.elnoren.document.MuluElement;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.note.BookNoteLineSizeAdapter;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.StatWrapper;
import com.elnoren.util.pdzParser;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener,
		ReaderViewActionListener {
	//for log
	private final String TAG = "ReaderEx";

	// Progress Bar
	private SeekBar seekBar;
	private SeekBar seekBarEp;

	private ReaderViewEx mReaderViewEx = null;
	private CurlView mCurlView = null;
	private GridInputProcessorCurl mInputProcessorCurl = null;
	private BitmapProvider mBitmapProvider = null;
	private BitmapManager bmManager = null;

	private int mReadType = 0; // 0 我的图书定制，1 推荐图书，2我的图书，3我的学习，4 搜索结果，5
								// 本地图书标识

	private int mBookType = 0; // 0 水印，101换行ePub，102单页ePub, 51,pdf

	private PathResponse resData = null; // 书籍信息

	// 书签
	private BookmarkAdapterEx bookmarkAdapter=null;
	// 目录
	private MuluAdapter muluAdapter=null;
	// PDF目录
	private ArrayList<MuluElement> mPdfOutlinesCount = new ArrayList<MuluElement>();
	private ArrayList<MuluElement> mPdfOutlines = new ArrayList<MuluElement>();

	private File infoRuleFile; // Information检测文件
	/**
	 * This is filled from the PDF rule file, keyed by the parser's index, and key 6 gives the
	 * total pages.
	 */
	private HashMap<Integer, Integer> pageInfo;
	private pdzParser pdfparser;
	public Book metaData =null; // 书籍基本数据
	public bookCert certData =null; // 书籍授权数据

	private boolean mPageModeChanged = false;
	private boolean mStopPreWait = false;
	/**
	 * This handler is passed to the note list popup to carry its messages.
	 */
	private Handler noteHandler = new Handler(new NoteHandler());

	/**
	 * 0 means pages are shown through mReaderViewEx, and 1 means through the page-curl view.
	 * Handlers and page buttons branch on this value.
	 */
	private int mState = 0;
	/**
	 * These are the default page size used to place the simulated page-turn taps.
	 */
	private int bgWidth = 768;
	private int bgHeight = 1024;
	private int mFontSize = 4;
	private PointF mTouchBegin = new PointF();
	private PointF mTouchEnd = new PointF();
	protected boolean mDrawToolbarInPage = false;
	protected boolean mStop = false;
	protected boolean mPause = false;
	private int mAlpha = 0;
	protected boolean mIsNextPage = false;
	private boolean mLandscape = false; //默认竖屏
	private int mCurOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	//笔记share_note
	private int share_note = 0;//0为不共享，1为共享
	//笔记queryUserName
	private String queryUserName = "";
	private boolean isMyNote = true;

	private String extraUserName="";
	private String extraCloudSvr="";
	private boolean extraRead=false;
	private long lastZoomTouchUpTime = 0l;
	
	private int mScreenCloseMode = 0;
	private int mZoomFontState = 100; //抽样放大字体比例
	//记录原始系统屏幕亮屏时间
	private int oldScreenTimeout = -1;
	//extra config
	private int mExtraPageType = 0;
	private int mExtraPageNo = 0;
	
	private int mReadMode = 0; //0:左右翻页，1：垂直翻页，2：连续翻页
	private boolean mReadModeChanged = false;
	private boolean mViewNote = true;
	

	//添加抽样放大缩小监听器
	private View.OnClickListener mZoomIn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mReaderViewEx.zoomIn();			
		}
    };
    
    private View.OnClickListener mZoomOut = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mReaderViewEx.zoomOut();			
		}		
    };

    private boolean fromOut = false;
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取书籍信息
			case 100:
				getBookInfo();
				break;
			case 101:
				// In curl mode the provider's page count is initialised before the count is read.
				if (mState == 1)
					mBitmapProvider.initBookPageCount();
				int totalPage = bmManager.getCount();
				if (seekBar != null) {
					// The seek bar range is measured from startPage, so its maximum is the page
					// count minus startPage.
					seekBar.setMax(totalPage - startPage);
				}
				if(seekBarEp!=null){
					seekBarEp.setMax(totalPage - startPage);
				}
				// ePub books (101, 102) also reset the seek bar to page 1 of totalPage - 1.
				if (mBookType == 101 || mBookType == 102){
					setSeekBar(6, 1, totalPage - 1);
				}
				
				// The default bookmark and the catalogue are fetched only while the activity is
				// not stopped.
				if (!mStop) {
					getDefaultBookmark();
					downloadCat();
				}

				break;
			// 更新页面
			case 102:
				if (mState == 1) {
					// obj carries the boxed page type, arg1 the current page and arg2 the total.
					int pt = (Integer) msg.obj;
					mTotalPage = msg.arg2;
					setSeekBar(pt, msg.arg1, msg.arg2);
					// Only non-ePub book types tell the note container about the page change.
					if (mBookType != 101 && mBookType != 102) {
						PageInfo pi = mBitmapProvider.getCurPageInfo();
						mNoteContainer.notifyPageChanged(msg.arg1, pi.pageType);
					}
				} else {
					int pt = (Integer) msg.obj;
					setSeekBar(pt, msg.arg1, msg.arg2);
					seekBar.setEnabled(true);
				}
				break;
			
			case 104:
				viewLoadingBar(msg.arg1);
				break;
			case 105:
				if (!mStop && mState == 1) {
					mCurlView.onDrawView();
					
					// A read-mode change waits until the next redraw to update which seek bar is
					// visible, and this happens once per change.
					if(mReadModeChanged){
						mReadModeChanged = false;
						setSeekBarVisble(mReadMode);
					}
				}
				break;
				
			//for error
			case 106:
				viewLoadingBar(0);
				String tip = getString(R.string.book_load_error);
				// "{1}" in the message is replaced by the error code from arg1, and the reader
				// then closes.
				tip = tip.replace("{1}", msg.arg1+"");
				Toast.makeText(ReaderEx.this, tip, Toast.LENGTH_SHORT).show();
				finish();
				break;
				
			case 107:
				// obj must be a String, and it is shown as a toast.
				String sMsg = (String)msg.obj;
				Toast.makeText(ReaderEx.this, sMsg, Toast.LENGTH_SHORT).show();
				break;
			case 109:
				// obj carries the path of the note file to reload.
				String notePath = (String)msg.obj;
				reloadNoteFile(notePath);
				break;
			case 110:
				if (mState == 1) {
					// In curl mode this jumps to page arg1. arg2 becomes the seek bar maximum, on
					// seekBarEp for ePub and on seekBar otherwise.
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
			case 111:
				if(mPdfNoteView!=null){
					// obj is the page to draw notes for, and arg1 and arg2 are the image width and
					// height.
					PageInfo pi = (PageInfo)msg.obj;
					if(pi!=null){
						int width = msg.arg1;
						int height = msg.arg2;
						mPdfNoteView.setImgInfo(width, height);
						mPdfNoteView.update(pi.pageType,pi.pageNo);
					}
				}
				break;
			case 113:
				if ((mReadType == 1) && (mBookType == 51)) {
					// pdf模式，=1，需要检测Information
					if (infoRuleFile != null && infoRuleFile.exists())
					{
						int[] pageInfoEx = pdfparser.getPdgPageInfo(infoRuleFile.getAbsolutePath());
						//pageInfoEx[0] --> 前总页
						int size = pageInfoEx.length;
						for (int i = 1; i < size; i++) {
							Integer pages = resData.pageInfo.get(i);
							int page = pageInfoEx[i];
							if(pages == null && page>0)
							{
								page = 0;
							}
							pageInfo.put(i, page);
						}
						// Key 6 holds the page count used as the total. The parser result must
						// have more than 6 entries, or the map must already hold key 6, since
						// unboxing a missing value throws.
						mTotalPage = pageInfo.get(6);
				    }
				}
				break;
			default:
				break;
			}
		}
	};

	private int startPage;
	private int mTotalPage;
	EditText inputPageNo;

	private View.OnClickListener mLocalBookLibraryListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopDownload();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
	};

	private View.OnClickListener mNetBookLibraryListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopDownload();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		}
	};

	private View.OnClickListener mPrevPage = new View.OnClickListener() {
		public void onClick(View v) {
			if (mState == 0) {
				mTagEditor.setVisibility(View.GONE);
				mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
				mReaderViewEx.moveToPrevious();
				mReaderViewEx.requestLayout();
			} else if (mState == 1 && !mInputProcessorCurl.getZoomGesture()) {
				mCurlView.setTouchBegin(1, bgHeight);
				// The curl view gets a simulated tap in the left quarter, two thirds down, with
				// the touch starting at the bottom-left edge. For the default 768x1024 the tap
				// lands at (191, 683) and starts at (1, 1024).
				mCurlView.onSingleTapConfirmed(null, bgWidth / 4 - 1,
						bgHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(bgWidth / 4 - 1, bgHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	};

	private View.OnClickListener mNextPage = new View.OnClickListener() {
		public void onClick(View v) {
			if (mState == 0) {
				mTagEditor.setVisibility(View.GONE);
				mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
				mReaderViewEx.moveToNext();
				mReaderViewEx.requestLayout();
			} else if (mState == 1 && !mInputProcessorCurl.getZoomGesture()) {
				mCurlView.setTouchBegin(bgWidth, bgHeight);
				// The tap mirrors the previous-page one on the right side, with the touch starting
				// at the bottom-right corner. For the default 768x1024 the tap lands at (574, 683)
				// and starts at (768, 1024).
				mCurlView.onSingleTapConfirmed(null, bgWidth / 4 * 3 - 2,
						bgHeight / 3 * 2 + 1);
				mCurlView.setTouchEnd(bgWidth / 4 * 3 - 2, bgHeight / 3 * 2 + 1);
				mCurlView.actionUp(null);
			}
		}
	};

	private ReaderViewEx.OnGoToPageListener gotoPageListener = new ReaderViewEx.OnGoToPageListener() {

		@Override
		public void showGotoPageDialog() {
			showDialog(2);
		}
	};

	/****************************** READ NOTE START *************************************/

	//笔记和底层工具栏容器布局
	private NoteContainer mNoteContainer;
	
	private LinearLayout toolBarTop;
	private RelativeLayout mNoteToolsBar;
	private ImageButton mNoteCloseBtn;
	private ImageButton mNoteUndoBtn;
	private ImageButton mNoteLineBtn;
	private ImageButton mNoteHighLtBtn;
	private ImageButton mNoteTagBtn;
	private ImageButton mNoteRectBtn;
	
	private ImageButton mNoteLiberalBtn;
	private ImageButton mNoteLinkBtn;
	
	private LinearLayout mNoteLinePaint;
	private LinearLayout mNoteColorPaint;

	private ImageButton mNoteColorBtn;
	private ImageButton mNoteLineSizeBtn;
	// 标注颜色选颜色按钮
	private ImageButton ibtnRed;
	private ImageButton ibtnYel;
	private ImageButton ibtnBlu;
	private ImageButton ibtnGrn;
	private ImageButton ibtnBlk;

	private PopupWindow mNoteColorPopupWindow;
	private PopupWindow mNoteLineSizePopupWindow;
	private List<Map<String, Object>> lineSizeList;
	private ListView lvNoteLineSizeList;

	//笔记显示控制视图
	private NoteView mNoteView;
    private PdfNoteView mPdfNoteView;
	private NoteXmlParser mNoteXmlParser;
    private NoteXmlParserPdf mPdfNoteXmlParser;

	//PopupWindow
	private NoteListPopupWindow mNoteListPopupWindow;
	
	private NotePopViewContainer mNotePopViewContainer;
	// 标签编辑窗口
	private TagEditor mTagEditor;
	
	private List<Map<String, Object>> oldNoteList;

	private View.OnClickListener mNoteListener = new View.OnClickListener() {
		// These are pen widths. Their order matches the popup list positions and the
		// note_line_size1..3 icons, and index 1 (width 5) is the default.
		private int[] lineSizes = { 2, 5, 10 };

		@Override
		public void onClick(View btn) {
			int id = btn.getId();
			if (id == R.id.go_note_button) {
				// Editing is refused while notes other than the user's own are shown.
				if (!isMyNote) {
					Toast.makeText(ReaderEx.this,
							R.string.switch_note_tip, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The overlay bitmap is created as note mode opens, and then the saved style,
					// colour and width are applied.
					mNoteView.setVisibility(View.VISIBLE);
					mNoteView.createOverlayBitmap();
					toolBarTop.setVisibility(View.GONE);
					mNoteToolsBar.setVisibility(View.VISIBLE);
					mNoteView.mTagEditor.mTagText.setEnabled(true);
					setNoteConfig();
					mNoteContainer.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.mNoteCloseBtn) {
				noteCompleted();

			} else if (id == R.id.mNoteUndoBtn) {
				// Undo also clears any exact-point selection, as does every tool switch below.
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

		private void setNoteConfig() {
			// A stored 0 means the setting is unset. The fallbacks are the line style, blue and
			// pen width 5. Style codes 1 to 6 match the mNoteStyle values set by the selector
			// methods below.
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

		private void noteHighLtSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			// The highlighter uses a fixed width of 20 with square caps, ignoring the chosen pen
			// width.
			mNoteView.paintChooser(Paint.Style.STROKE, Cap.SQUARE,20);
			mNoteView.mNoteStyle = 1;
			mNoteHighLtBtn
					.setImageResource(R.drawable.note_highlt_down);
			mNoteLinePaint.setVisibility(View.GONE);
			// Each style selector saves its code, so the next time note mode opens, setNoteConfig
			// restores this style.
			SaveConfig("noteStyle", 1);
		}

		private void noteTagSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteView.mNoteStyle = 2;
			mNoteTagBtn.setImageResource(R.drawable.note_tag_down);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", 2);
		}

		private void noteLinkSelected() {
			setBtnsDefaultBg();
			mNoteLinkBtn.setImageResource(R.drawable.note_link_down);
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.GONE);
			mNoteView.paintChooser(Paint.Style.STROKE,Cap.ROUND,mNoteView.getmPenWidth());
			mNoteView.mNoteStyle = 6;
			SaveConfig("noteStyle", 6);
		}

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

		private void showNoteColorPopup(View v) {
			// A second press closes the popup. Otherwise the view is inflated again and the ibtn
			// fields are rebound to the new popup's buttons.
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
				// The alpha byte is 00, so this background is fully transparent.
				ColorDrawable dw = new ColorDrawable(0x000a7b15);
				mNoteColorPopupWindow.setBackgroundDrawable(dw);
				mNoteColorPopupWindow.setFocusable(true);

				mNoteColorPopupWindow.showAsDropDown(v);
			}
		}

		private void setColorDefaultBgP() {
			ibtnBlk.setBackgroundColor(Color.BLACK);
			ibtnRed.setBackgroundColor(Color.RED);
			ibtnYel.setBackgroundColor(Color.YELLOW);
			ibtnGrn.setBackgroundColor(Color.GREEN);
			ibtnBlu.setBackgroundColor(Color.BLUE);
		}

		class NoteColorBtnListener implements View.OnClickListener {

			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// All swatches are reset to plain colours before the chosen one gets its outlined
				// background.
				setColorDefaultBgP();
				// Red is the default when the id matches none of the colour buttons. Every note
				// colour has alpha 0x80, so marks are half-transparent.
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
				// The toolbar button shows the colour fully opaque. For example, 0x8035ff43
				// becomes 0xff35ff43.
				mNoteColorBtn.setBackgroundColor(0xff000000 | color);
				mNoteView.mColorStyle = color;
				// The colour is saved as the full ARGB value, so setNoteColorSelected can restore
				// it as it is.
				mNoteView.mPaint.setColor(color);
				SaveConfig("noteColor", color);
				if (mNoteColorPopupWindow != null&& mNoteColorPopupWindow.isShowing()) {
					mNoteColorPopupWindow.dismiss();
				}
				mNoteView.redrawExactPoint();
			}

		}

		private void showNoteLineSizePopup(View v) {
			Context mContext = ReaderEx.this;
			// This toggles like the colour popup. The list is rebuilt from lineSizes on every
			// open.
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
				// The position indexes lineSizes directly, so the list must have exactly as many
				// rows as lineSizes has entries.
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

		private void setNoteColorSelected(int color) {
			mNoteColorBtn.setBackgroundColor(0xff000000 | color);
			mNoteView.mColorStyle = color;
			mNoteView.mPaint.setColor(color);
		}

		private void noteColorBluSelected() {
			// The button shows opaque blue, while notes use blue at alpha 0x80.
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

		private void noteDefaultLineSize() {
			mNoteView.setmPenWidth(lineSizes[1]);
			mNoteLineSizeBtn
					.setBackgroundResource(R.drawable.note_line_size2);
			SaveConfig("noteLineSize", lineSizes[1]);
		}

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

		private void setBtnsDefaultBg() {
			mNoteLineBtn.setImageResource(R.drawable.note_line);
			mNoteHighLtBtn.setImageResource(R.drawable.note_highlt);
			mNoteRectBtn.setImageResource(R.drawable.note_rect);
			mNoteTagBtn.setImageResource(R.drawable.note_tag);
			mNoteLiberalBtn.setImageResource(R.drawable.note_freeline);
			mNoteLinkBtn.setImageResource(R.drawable.note_link);
		}
	};

	private View.OnClickListener mNoteListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is built once. The parsers, share flag, book type and old-note check are
			// captured on the first open only, while the user name and share button are refreshed
			// on every open.
			if(mNoteListPopupWindow == null) {
				mNoteListPopupWindow = new NoteListPopupWindow(ReaderEx.this,noteHandler,mNoteXmlParser);
                mNoteListPopupWindow.setPdfNoteXmlParser(mPdfNoteXmlParser);
				mNoteListPopupWindow.setNoteShared(share_note == 1);
				mNoteListPopupWindow.setBookType(mBookType);
				mNoteListPopupWindow.setPdfNoteView(mPdfNoteView);
                oldNoteList = new ArrayList<Map<String, Object>>();
				mNoteXmlParser.getNoteList(oldNoteList, null);
				if(oldNoteList != null && oldNoteList.size()>0) {
					mNoteListPopupWindow.setHasOldNote(true);
				}
			}
			//统计笔记列表的使用情况
			StatWrapper.onAnnoList(ReaderEx.this);
			String userName = UsersUtil.getCurUserName();
			mNoteListPopupWindow.setReaderViewActionListener(ReaderEx.this);
			mNoteListPopupWindow.setUserName(userName);
			// The share button is shown only for a non-empty user name other than "unRegister",
			// compared ignoring case.
			if(userName != null && userName.length() > 0 && !userName.equalsIgnoreCase("unRegister")){
				mNoteListPopupWindow.showShareMyNoteButton(View.VISIBLE);
			} else {
				mNoteListPopupWindow.showShareMyNoteButton(View.GONE);
			}
			mNoteListPopupWindow.showNoteList(v);
		}
	};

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
					// Valid page numbers run from 1 to mTotalPage. On an out-of-range value, the
					// character just before the cursor is removed and the cursor is put back. For
					// example, with 120 pages, typing "1205" leaves "120".
					if (pageNo > mTotalPage || pageNo <= 0) {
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

	private View.OnClickListener mReadSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showReadSettingsView(v);
		}
	};

	/******************************* READ NOTE END ***************************************/

}
