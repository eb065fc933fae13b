package com.elnoren.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.elnoren.core.util.StringUtil;
import com.elnoren.document.PdgInfo;
import com.elnoren.document.bookCert;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.StringParser;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.dao.BookmarkMgrEx;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.UsersUtil;
import com.elnoren.util.PdgParserEx;
import com.elnoren.util.certHandler;
import com.elnoren.util.metaDataHandler;
import com.elnoren.util.pdzParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import roboguice.activity.RoboActivity;

public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener, ReaderViewActionListener {
	
	@Inject @Named("uniqueId")
	private String uniqueId ;
	
	private int mState = 0;
	
	private GridInputProcessorCurl mInputProcessorCurl ;
	private BitmapManager bmManager;
	private int mReadMode;
	private String ssId;
	private PdgParserEx parser;
	private pdzParser pdfparser;
	private PdgInfo pdgInfo;
	private File infoRuleFile;
	private int mExtraPageType;
	private int mExtraPageNo;
	private BookmarkMgrEx bookmarkMgr;
	private Map<String, Object> mapDefaultBookmark;
	
	private boolean toolBarView;
	private LinearLayout toolBarBottom;
	private LinearLayout toolBarTop;
	private ImageButton bookFontZoomOut;
	private ImageButton bookFontZoomIn;
	private ImageButton categoryButton;
	private ImageButton bookmarksButton;
	private ImageButton mReadSettingsBtn;
	private ImageButton mNoteListBtn;
	private SeekBar seekBarEp;
	private int startPage;
	private PageInfo openBookPI;
	protected boolean mDrawToolbarInPage = false;
	private int mTotalPage;
	private HashMap<Integer, Integer> pageInfo;
	
	private int mBookType;
	private PathResponse resData;
	private BookmarkAdapterEx bookmarkAdapter;
	public Book metaData;
	public bookCert certData;
	public final Handler handler;
	private int mReadType;
	private ReaderViewEx mReaderViewEx;
	private CurlView mCurlView;
	private BitmapProvider mBitmapProvider;

	/**
	 * Fetches the certificate text through the parser for the current book type, first with user
	 * key "0". Types 1 and 5 use parser, type 2 uses pdfparser, and any other type returns null.
	 * Its side effect, setting mBookType, is what getMetaData and getPageInfo branch on, so this
	 * must run before them.
	 */
	private String getBookCert(String bookPath){
		mBookType = parser.getBookType(bookPath);

		String strCertData = null;
		int[] bookInfo = {0};
		int[] pagePoints = {0};
		if (mBookType == 1 || mBookType == 5 ) {
			strCertData = parser.getCert(bookPath,"0",uniqueId);

		} else if(mBookType == 2){
			strCertData = pdfparser.getCert(bookPath,"0",uniqueId);
			// For type 2, StartPdf follows each getCert call, including the re-fetch below, so the
			// two calls stay paired.
			pdfparser.StartPdf(bookPath,"","",bookInfo,pagePoints,"");

		}
		if(strCertData != null && strCertData.length()>0){		

			int index=strCertData.indexOf("ver=");
			// Only text that begins with "ver=" is read as parameters. Text that has it further in
			// is returned as fetched.
			if(index==0){
				StringParser sp = new StringParser();
				sp.parser(strCertData);

				String un = sp.getParameter("un");
				String t = sp.getParameter("type");
				int type =-1;
				if(t!=null){
					type = Integer.parseInt(t);
				}
				// A type of 3 fetches the certificate again with the key UsersUtil derives from
				// "un". That only happens for book types 1 and 2, and a null key keeps the first
				// result.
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
	 * Returns true only when the certificate exists, parses as XML through certHandler, and gives
	 * a bookCert with a non-empty book key. Any parse exception returns false.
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
	 * Only book types 1 and 2 have metadata here. The result is true only if parsing succeeds and
	 * certData is already set, so checkBookCert has to run first.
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
	 * Every path returns true. With mReadType 0 the map is filled from the parser for the book
	 * type, using keys 1 to length-1. Index 0 is not stored; for type 1 it sets startPage instead,
	 * e.g. pageInfoEx[0] = 3 gives startPage 2. With any other read type, only type 50 gets a map,
	 * from resData.
	 */
	private boolean getPageInfo(){
		if(mReadType==0)
		{
			if (mBookType == 101 || mBookType == 102 ) {

				// Key 6 holds the total page count here, and type 51 reads mTotalPage back from
				// the same key.
				pageInfo.put(6, mTotalPage);
			} else if(mBookType == 50){//pdg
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
				int[] pageInfoEx = this.parser.getPageInfo();
				startPage=pageInfoEx[0]-1;
				if(pageInfoEx != null){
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
	 * Touches reach the curl input processor only in state 1. Otherwise they are reported as
	 * handled and dropped.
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
	 * Distances are cut to int, so scrolls under one pixel reach CurlView as 0.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		boolean rtv = true;

		if( mState == 1 ){
			rtv = mCurlView.onScroll((int)distanceX, (int)distanceY);
		}

		return rtv;
	}

	/**
	 * Uses the same condition as setImageButtonBmp, so clearing and restoring the button bitmaps
	 * always apply to the same books and state.
	 */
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

	private void setImageButtonBmp() {
		if ((mBookType == 101 || mBookType == 102) && mState == 1) {
			// Mode 1 picks the _night drawables. Any mode other than 0 or 1 leaves the buttons as
			// they are.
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
	 * Changes only CurlView toolbar state, and only when mDrawToolbarInPage is set. isDraw decides
	 * whether a redraw message is posted, so callers making several changes can pass false until
	 * the last one.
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
	 * The drawing cache is enabled only around the snapshot and turned off afterwards.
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
	 * Toggles both bars from the toolBarView flag, not from their actual visibility.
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

	public void viewTopToolBar(int visibility) {
		if(visibility == View.INVISIBLE){
			// Hiding is skipped when the bar is already invisible, so the fade is not replayed.
			// INVISIBLE is set when the fade ends, so the bar stays visible while it fades.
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
			// Showing always runs, even if the bar is already visible. VISIBLE is set at animation
			// start so the fade-in can be seen.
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
	 * A visible value of 0 shows the bars and any other value hides them. Type 0 affects both
	 * bars, 1 the top, 2 the bottom; other types only update toolBarView.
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
	 * Zoom steps of -1 and +1 are sent only while getZoomFontState() is false. Otherwise the press
	 * is ignored.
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
		// State 0 goes through ReaderViewEx and state 1 through CurlView; any other state does
		// nothing. Bookmark jumps pass false here, where the default-bookmark opening passes true.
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
	 * Needs a numeric ssId, since Integer.valueOf throws on other text. The adapter is replaced on
	 * each call, and addBookmark and deleteAllBookmark refresh whichever one was built last.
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
	 * Order of choice: an extra page with both values above 0 wins. Next, a null ssId opens page
	 * type 6, page 1. Otherwise the saved default bookmark is used. For types 101 and 102 that
	 * comes from mapDefaultBookmark rather than bookmarkMgr.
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
				Map<String, Object> map = mapDefaultBookmark;
				if (mBookType != 101 && mBookType != 102) {
					map = bookmarkMgr.getDefaultBookmark(Integer.valueOf(ssId));
				}
				int curPage = startPage;
				int curPageType =6;
				// An empty map keeps startPage with page type 6. A non-empty map must hold Integer
				// values for pageNo and pageType.
				if (map.size() > 0) {
					curPage = (Integer) map.get("pageNo");
					curPageType = (Integer) map.get("pageType");
					if (mBookType != 101 && mBookType != 102) {
						if (curPageType == 6) {
							// Type-6 pages outside startPage..mTotalPage fall back to startPage.
							// For example, startPage 2, total 100 and a saved page 150 give 2.
							if (curPage < startPage || curPage > mTotalPage) {
								curPage = startPage;
							}
						}
					}
					openBookPI.pageType = curPageType;
					openBookPI.pageNo = curPage;
				}
				if (mState == 0) {
					// Only state 0 clamps 101/102 pages to mTotalPage and turns page types outside
					// 1..9 into 6.
					if ((mBookType == 101 || mBookType == 102) && curPage > mTotalPage) {
						curPage = mTotalPage;
					}
					if (curPageType <= 0 || curPageType > 9) {
						curPageType = 6;
					}
					BookPagesInfo bpi = null;
					if (mBookType == 101 || mBookType == 102) {
						String readRecord = (String)map.get("readRecord");
						if (readRecord != null && !readRecord.equals("")) {
							bpi = new BookPagesInfo();
							bpi.setRecord(readRecord);
						} else {
							// Without a read record the page number restarts at 1.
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
					mCurlView.gotoPage(curPageType, curPage, true, bpi);	
				}
			}
		}
	}

	/**
	 * title must not be null. For 101/102, an empty title is filled from the page's word info via
	 * subString(30), and the first word record is stored with the bookmark. A result of -2 from
	 * insertNewBookmark shows a toast; otherwise the adapter from ShowBookmarks is refreshed.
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
		if (bookmarkMgr.insertNewBookmark(Integer.valueOf(ssId).intValue(), title, pi.pageType, pi.pageNo, sRecord, remark) == -2){
			Toast.makeText(this, "书签已存在", Toast.LENGTH_SHORT).show();
		} else {
			bookmarkAdapter.refresh();
		}
	}

	/**
	 * Every bookmark for this ssId is deleted only after the user confirms with yes. No does
	 * nothing.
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
}
