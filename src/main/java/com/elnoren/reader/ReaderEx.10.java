package com.elnoren.reader;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.elnoren.reader.curl.BitmapProvider;
import com.elnoren.reader.curl.CurlView;
import com.elnoren.reader.curl.GridInputProcessorCurl;
import com.elnoren.reader.curl.NoteDrawView;
import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteListPopupWindow;
import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.util.EpubParser;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import roboguice.activity.RoboActivity;

public class ReaderEx extends RoboActivity implements SeekBar.OnSeekBarChangeListener,ReaderViewActionListener
{
	private CurlView mCurlView;
	private GridInputProcessorCurl mInputProcessorCurl;
	private BitmapProvider mBitmapProvider;
	private int mTotalPage;
	private PdfNoteView mPdfNoteView;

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
					showDialog(2);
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

	// 阅读设置按钮
	private ImageButton bookFontZoomOut;
	private ImageButton bookFontZoomIn;
	private int share_note;

	public void shareMyNote(int share)
	{
		share_note = share;
	}

	private boolean isMyNote;



	private boolean toolBarView;

	private NoteDrawView mNoteViewEp;



	public final Handler handler;



	private TextView readPageTip;

	private int mBookType;//书籍类型

	private ContentResolver c;
	private EpubParser epubParser;
	private View lightnessView;
	private int mAlpha;
	private ImageButton mNoteActvBtn;
	private int mState;
	private boolean mStopPreWait;
	private NoteContainer mNoteContainer;
	private String nowUserNotePath;
	private NoteListPopupWindow mNoteListPopupWindow;
	private int mScreenCloseMode;
	private void hideNoteButton() {
		mNoteActvBtn.setVisibility(View.GONE);
	}


	// 书籍类型 51、2、100 使用PDF方式的笔记
	private void clearPdfNoteList() {
		if ((mBookType == 51 || mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.clearList();
		}
	}

	private void updatePdfNoteView(int pageType, int pageNo) {
		// The list is cleared first so notes from the previous page are not shown on the new one.
		clearPdfNoteList();
		if ((mBookType == 51 || mBookType == 2 || mBookType == 100)
				&& mPdfNoteView != null) {
			mPdfNoteView.update(pageType, pageNo);
		}
	}

	@Override
	public void onPageChanged(int pageType, int pageNo) {
		// The seek bar is updated first, then both the epub and PDF note layers are told the new
		// page.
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


	@Override
	public void onImgInfoChange(int left, int top, float width, float height,
			float zoom) {
		// epub
		if(mNoteContainer != null) {
			// The receiver of what 1 reads the list by position: PointF(left, top), then zoom,
			// width and height as boxed Floats. Keep this order.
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

	@Override
	public boolean onActionUp(MotionEvent e) {
		// PDF
		if(mPdfNoteView != null) {
			// Exact-trace mode takes precedence. In mode 0 without exact trace, the up event does
			// nothing here.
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

	@Override
	public boolean onActionSingleTapUp(MotionEvent e) {
		boolean rtValue = true;
		// PDF
		if(mPdfNoteView != null) {
			// A tap consumed by the PDF note view wins. For epub books in mState 1, every
			// remaining tap is consumed.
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

	@Override
	public boolean onActionLongPress(MotionEvent e) {
		boolean rtValue = true;

		if((mBookType == 51 || mBookType == 2 || mBookType == 100) && mPdfNoteView != null) {
			// While another user's notes are shown, a long press only shows a tip and is consumed
			// without starting a note.
			if(!isMyNote) {
				Toast.makeText(this, com.elnoren.reader.phone.R.string.switch_note_tip, Toast.LENGTH_SHORT).show();
				return rtValue;
			}
			// Start and end are set to the same point, so the selection starts with zero length.
			mPdfNoteView.mSx = (int) e.getX();
			mPdfNoteView.mSy = (int) e.getY();
			mPdfNoteView.mEx = (int) mPdfNoteView.mSx;
			mPdfNoteView.mEy = (int) mPdfNoteView.mSy;
			// A press on the start tag enters tag-drag mode 1 with exact trace off. Any other
			// press goes to getbmp.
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

	@Override
	public boolean isTouchNoteTag(MotionEvent e, int btnID) {
		boolean rtValue = false;
		// Only btnID 0 is checked, against the PDF note tags. Any other ID returns false.
		if(btnID == 0 && mPdfNoteView != null) {
			rtValue = mPdfNoteView.isTouchTag(e.getX(), e.getY());
			return rtValue;
		}
		return rtValue;
	}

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

	@Override
	public void onActionShowHint(int hintType, int hintData, String body) {
		// Type 0 shows the page body and 2 shows the end-of-book tip. Every other type is treated
		// as a font-zoom hint carrying hintData.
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
			showDialog(2);
		}

	}

	@Override
	public void onActionPageInfoChange(int pageType, int curPage,
			int totalpage) {
		// arg1 is the current page, arg2 the total, and obj the page type boxed as Integer.
		Message msgPages = handler.obtainMessage();
		msgPages.what = 102;
		msgPages.arg1 = curPage;
		msgPages.arg2 = totalpage;
		msgPages.obj = pageType;
		handler.sendMessage(msgPages);
	}

	@Override
	public void onActionAfterZoomFont() {
		// Page drawing and draw messages are stopped, and there is a 100 ms wait, before total
		// pages are recounted for the new font size.
		mBitmapProvider.setDrawCurrentPageStates(false);
		mBitmapProvider.setSendDrawMessageStates(false);
		mStopPreWait = true;
		mBitmapProvider.sleepTime(100);
		loadTotalPageThread();
	}

	@Override
	public void onActionRefreshNotePosition(int imgWidth, int imgHeight) {
		// The image size is scaled by the current zoom, e.g. 600x800 at zoom 1.5 is sent as
		// 900.0x1200.0.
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
		rw.initViews();
		if(mBookType != 101 && mBookType != 102) {
			rw.viewTextSizeView(0);
		}
		rw.show();
	}

	private int oldScreenTimeout;
	private int mZoomFontState;
	@Override
	public void onScreenCloseModeChange(int modeValue) {
		// Modes map to timeouts in ms: 1 is 300000 (5 min), 2 is 600000 (10 min), 3 is 1800000 (30
		// min), and 100 is -1. Mode 0 restores the timeout saved in oldScreenTimeout. The mode is
		// saved even when the system write fails.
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

			// The system setting is written only when a positive original timeout was captured, so
			// mode 0 can always put it back.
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
		// For epub books the values 0 and 1 are swapped before they are stored under "ReadModeEp".
		// Other values, and all non-epub books, are stored as given. The activity is then rebuilt
		// to apply the mode.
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

	@Override
	public void onReadModeChange(int modeValue) {
		int configReadMode = getConfigOfKey("ReadModeDayNight");
		// Returns early when the mode equals the stored config, which avoids reloading every
		// cached page.
		if(configReadMode == modeValue) {
			return;
		}
		SaveConfig("ReadModeDayNight",
				modeValue);
		mReadModeChanged = true;
		mReadMode = modeValue;
		setTopButtonMargins(modeValue);
		setReadModeDayOrNight(modeValue);
		// Curl-view state and the page cache exist only in mState 1. All cached pages are reloaded
		// so they are redrawn in the new colours.
		if(mState == 1) {
			setBookSideBitmap(modeValue);
			mCurlView.updateBackground();
			mBitmapProvider.reloadAllCachePages();
		}
	}

	@Override
	public void onLightnessValueChange(int value) {
		// The slider value is inverted into the overlay alpha: a value of 0 gives alpha 200
		// (darkest), 150 gives 50, and 200 gives 0 (no dimming).
		mAlpha = 200 - value;
		lightnessView.getBackground().setAlpha(mAlpha);
		lightnessView.invalidate();
	}

	@Override
	public void onLightnessChangeEnd() {
		// The alpha is saved once at the end of a drag, not on every step.
		SaveConfig("Alpha", mAlpha);
	}

	private int mReadMode;
	private void setReadModeDayOrNight(int modeValue) {
		int foreColor = Color.BLACK;
		int backColor = Color.WHITE;
		double backFaceAlpha = 0.2f;
		if(modeValue == 0) {
			foreColor = Color.BLACK;
			backColor = Color.WHITE;
			backFaceAlpha = 0.2f;
		} else if(modeValue == 1) {
			// Night mode uses grey text on near-black with a 0.8 back-face alpha. Any other
			// modeValue keeps the day defaults.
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
			// EpubParser takes colour channels in blue, green, red order, not RGB.
			epubParser.setForegroundColor(Color.blue(foreColor),
					Color.green(foreColor), Color.red(foreColor));
			epubParser.setBackgroundColor(Color.blue(backColor),
					Color.green(backColor), Color.red(backColor));
		}
	}

	@Override
	public void onNoteAttrChange(int attribute, int value) {

	}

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
	 * what 0 sets the share flag, 1 jumps to a page, 2 shows another user's notes, 3 returns to
	 * own notes, and 4 fetches shared notes. Every message is reported as handled.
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
			case 3:
				// The own note file is reloaded only when actually switching back from another
				// user's notes, but the list is always refreshed.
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
				// A null or empty user name is ignored.
				if(selUserName != null && selUserName.length() > 0) {
					getShareNoteFromCloud(selUserName);
				}
				break;
			}
			return true;
		}
	};



	class CloudNotifyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// A missing type defaults to 0, which falls through to the final branch and reloads
			// "note_file" if one is present.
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

	class PdgFilter implements FilenameFilter {
		public boolean isPdg(String name) {
			// The match is case-insensitive, so ".PDG" is also accepted.
			return name.toLowerCase().endsWith(".pdg");
		}
		public boolean accept(File directory, String name) {
			return isPdg(name);
		}
	}



	private class SizeChangedObserver implements CurlView.SizeChangedObserver{
		public void onSizeChanged(int w, int h) {
			// Both orientations use view mode 1 with near-zero margins. The epub output is then
			// resized to the new view size.
			if(w>h){

				mCurlView.setViewMode(1);
				mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
			} else {

				mCurlView.setViewMode(1);
				mCurlView.setMargins(.00001f, .00001f, .00001f, .00001f);
			}
			setEpubOutputSize(w, h);
		}
	}

	private boolean mReadModeChanged;
	private boolean mViewNote;

	private void viewNote(boolean modeValue) {
		if(modeValue) {
			// canView is kept in step with the visibility. Both note views must be non-null here.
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
