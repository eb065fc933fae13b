package com.elnoren.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.SqliteBookDao;
import com.elnoren.other.document.Book;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.util.EpubParser;
import com.elnoren.util.Util;
import com.google.inject.Inject;
import java.io.File;
import java.util.ArrayList;

import roboguice.activity.RoboActivity;

public class ReaderEx extends RoboActivity
    implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener {

    @Inject private IBookDao bookDao;
	@Inject private IRecentBookDao recentBookDao;

    /** Provides bitmaps */
    private BitmapProvider mBitmapProvider;
    private BitmapManager bmManager;
   
    private int mTotalPage = 0;
    private PathResponse resData; 
    public Book metaData;

	private PdfNoteView mPdfNoteView;
	private NoteContainer mNoteContainer;
    private EpubParser epubParser;

    private TextView textBookName;

	private CurlView mCurlView;
	private View lightnessView;
	private View lightnessToolsView;
	private ImageButton bookFontZoomIn;
	private ImageButton bookFontZoomOut;
	private GridInputProcessorCurl mInputProcessorCurl;

	private VerticalSeekBar seekbarLightness;
	private ReaderViewEx mReaderViewEx;
	private int mBookType;
	private boolean mPageModeChanged;
    private int mState;
	public static int screenWidth;
	public static int screenHeight;

	private int bgWidth;
	private int bgHeight;

	protected boolean mPause;
	private int mAlpha;

	protected boolean mIsNextPage;
	private String searchKey;
	private boolean extraRead;

	TextWatcher mTextWatcher;

	public void sendImgPosition(int x,int y,float zoom,float width,float height){
		// The payload list is ordered point, zoom, width, height under what 1, and the receiver
		// must read it in that order.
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

	private void getScreenParams() {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		bgWidth = dm.widthPixels;
	    bgHeight = dm.heightPixels; 
	    Log.i("get-ScreenParams", "w ="+bgWidth+", h="+bgHeight); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size is refreshed only in flip mode; curl mode keeps the values it already has.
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
	    boolean b = true;  
	    int itemId = item.getItemId();
        if (itemId == R.id.book_detail) {
            showDialog(1);
        } else if (itemId == R.id.gotopage) {
            showDialog(2);
        } else {
            b = false;
        }
	    return b;           
    }

	public void setLightness(){
		Toast.makeText(this, getString(R.string.set_lightness), Toast.LENGTH_SHORT).show();
		// Progress and overlay alpha mirror each other around 200, e.g. progress 150 gives alpha
		// 50, so a higher slider value means a lighter overlay.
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

	private void SaveConfig(String configKey, int value) {
		// All reader settings share the private "ss_Config" file, and commit() writes
		// synchronously before returning.
		SharedPreferences share = getSharedPreferences("ss_Config", 0);
		SharedPreferences.Editor editor = share.edit();
		editor.putInt(configKey, value);
		editor.commit();
	}

	private int GetConfig(String configKey) {
		SharedPreferences share = getSharedPreferences("ss_Config", 0);
		// Unset keys read as 0, including ReadModeEp, unlike getConfigOfKey.
		return share.getInt(configKey, 0);
	}

	private int getConfigOfKey(String key) {
		SharedPreferences share = getSharedPreferences("ss_Config", 0);
		// ReadModeEp defaults to 1 because its stored value is reversed; an unset key therefore
		// means flip mode, the same as the ReadMode default of 0.
		if(key.equals("ReadModeEp")){
			return share.getInt(key, 1);
		}else{
			return share.getInt(key, 0);
		}
	}

	private boolean toolBarView = false;
	
	public void onLongPress(MotionEvent e) {		
		// Only epub types 101 and 102 react to a long press; in curl mode the note mode is read
		// from the input processor.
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

	private String ssId = null;
	private int startPage;
	private int bookFromType;
	private void setRecentRead(PageInfo pi) {
		if (ssId == null) {
			Log.d("ReaderEx", "ssId is null! function return!");
			return;
		}
		Intent intent = getIntent();
		int fromType = intent.getIntExtra("fromType", 0);
		String extInfo = "";
		// fromType 3 records no recent read; fromType 2 stores extInfo, 1 stores the book
		// protocol, and any other value stores an empty string.
		if(fromType == 2) {
			extInfo = intent.getStringExtra("extInfo");
		} else if (fromType == 1) {
			extInfo = intent.getStringExtra("bookProtocal");
		} else if (fromType == 3) {
			return;
		}
		
		Book book = new Book();
		// ssId must be a decimal integer, otherwise valueOf throws.
		book.ssid = Integer.valueOf(ssId);
		book.pageType = pi.pageType;
		book.pageNo = pi.pageNo;
		book.fromType = fromType;
		book.extInfo = extInfo;
		recentBookDao.insertOrUpdate(book);
		
		// Page counts are written to the recent list only for epub types 101 and 102.
		if (mBookType == 101 ||
				mBookType == 102) {
			recentBookDao.updatePageNum(ssId, mTotalPage);
		}
	}
    
	public void setEpubOutputSize(int w, int h) {
		if(epubParser != null) {
			int vWidth = w;
			int vHeight = h;
			// In flip mode (state 0) the parser gets the full view width; in curl mode (state 1)
			// both margins come off each axis, e.g. w 480 with right margin 20 gives 440.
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
	
	private void viewBookInfo(View v) {
		
		if (ssId == null || ssId.length() < 0) {
			return;
		}
	
		// parseInt throws if ssId is not numeric.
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
				// A page count of 0 in the metadata falls back to the counted total.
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
			// Books opened with bookFromType 1 always show as pdg with an online label instead of
			// a file path.
			if (bookFromType == 1) {
				bkBookType.setText("pdg");
				bkFilePath.setText(getString(R.string.read_online));
			} else {
				bkFilePath.setText(bookFile.getAbsolutePath());
			}
		}
	}
	
	EditText edtSearchKey;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 4:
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
		case 1:			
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
		case 3:
			// The preselected option is the current mState, so option order must stay flip at 0
			// and curl at 1 to match the state values.
			int selcted = mState;
			dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.book_read_mode))
				.setSingleChoiceItems(new String[] { getString(R.string.book_read_flip), getString(R.string.book_read_curl) }, selcted,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A mode is saved and the activity rebuilt only when the choice
							// differs from the current state; picking the current mode just closes
							// the dialog.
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
								// The new mode takes effect only through a restart, so the value
								// must be saved before this call.
								rebuildReaderExActivity();
							}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.book_read_cancel), null).show();
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);           
			final View textEntryView = factory.inflate(R.layout.goto_page, null);
			TextView pageTip = (TextView) textEntryView.findViewById(R.id.page_tip);
			String strPageTip = getString(R.string.page_no_range);
			// The {1} placeholder becomes the allowed range, e.g. startPage 1 and 320 pages give
			// "1-320".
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
									// Numbers outside startPage..mTotalPage only show a toast and
									// leave the page unchanged.
									if(pageNo > mTotalPage || pageNo < startPage) {
										Toast.makeText(ReaderEx.this, getString(R.string.input_page_no_error), 
												Toast.LENGTH_SHORT).show();
									} else {
										
										// Flip mode jumps through the reader view and curl mode
										// through the curl view; both receive the same arguments.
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
	EditText inputPageNo;
	
	@Override
	public int onActionZoom(int zoom) {		
		int ret = 0;						
		// In curl mode zoom 1 enlarges and 0 shrinks the font, any other value does nothing, and
		// the return value stays 0.
		if(mState==1){
			if(zoom==1){
				bookFontZoomIn();
			}else if(zoom==0){
				bookFontZoomOut();
			}
		}else if(mBookType == 101 || mBookType==102){
			this.mReaderViewEx.setDoneCalculatingPages(false);
			ret=this.mReaderViewEx.zoomEpub(zoom);
			// Zoom 0 maps to hint type -1 so showZoomFontHint can tell zoom-out from zoom-in.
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
	 * The bitmap provider and epub parser are released before finish() so the restarted reader
	 * does not share them with this instance.
	 */
	public void rebuildReaderExActivity() {
		if (!mPause) {
			setDefaultBookmark();
		}
		destroyBitmapProvider();
		closeEpubParser();	 	
		
		mPageModeChanged = true;
		Intent intentParent = getIntent();
		
		// The extras are read before finish(), and the same intent is reused to restart when no
		// bookInfo was passed.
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
					// The status bar height is passed for every type except 1, which the detail
					// dialog lists as epub.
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
	
	private void gotoBookReader(String bookUrl, PathResponse resData) {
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
		Intent intent = new Intent(this, ReaderEx.class);
	
		// NEW_TASK is added because the calling activity is finishing during a rebuild.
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

	private int mZoomFontState;
	/**
	 * A state of -1 means the font limit was reached; mZoomFontState becomes ±1 at a limit and
	 * ±100 for a normal step.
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

}
