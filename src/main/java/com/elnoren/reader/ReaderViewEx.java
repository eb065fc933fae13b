package com.elnoren.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageTypeInfo;
import com.elnoren.reader.util.BitmapManager;
import com.elnoren.util.BaseDisplayUtil;

import java.util.HashMap;

/**
 * The flip-mode page view of the reader: it shows the book's pages (PageView children, drawn by
 * the BitmapManager) in page type order 1..9, each type's pages from its start page on. A tap in
 * the left or right quarter turns the page, a tap in the middle shows or hides the toolbars, and a
 * tap at the foot of an EPUB/TXT page, where its number is, asks for the goto-page dialog. Touches
 * go first to the note layers through the action listener; page changes, the position of the page
 * image and page loads are reported back to it.
 */
public class ReaderViewEx extends ReaderView {

	public interface OnGoToPageListener {
		void showGotoPageDialog();
	}

	/**
	 * Told by a PageView that the page it shows is drawn (what 0, arg1 page type, arg2 page
	 * number, obj the BookPagesInfo it was opened at).
	 */
	public class LoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				requestLayout();
			}
		}
	}

	private static final int PAGE_TYPES = 9;

	private ReaderViewActionListener mActionListener;
	private OnGoToPageListener mGoToPageListener;
	private BitmapManager mBitmapManager;
	private final LoadHandler mLoadHandler = new LoadHandler();
	private volatile HashMap<Integer, PageTypeInfo> mPageTypeInfos;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mBookType;
	private volatile boolean mDoneCalculatingPages;
	private boolean mHasTopLine = true;
	private int mTitleColor = Color.DKGRAY;
	private Typeface mTitleTypeface = Typeface.DEFAULT;
	/** the record the current page was opened at (EPUB/TXT) */
	private BookPagesInfo mOpenRecord;
	/** the page whose image position was last reported */
	private int mReported = -1;
	/** the gesture belongs to the note layers */
	private boolean mNoteGesture;

	public ReaderViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	public void setGoToPageListener(OnGoToPageListener listener) {
		mGoToPageListener = listener;
	}

	public void setBitmapManager(BitmapManager bitmapManager) {
		mBitmapManager = bitmapManager;
	}

	public void setScreenWH(int w, int h) {
		mScreenWidth = w;
		mScreenHeight = h;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	private boolean isText() {
		return mBookType == 101 || mBookType == 102;
	}

	/** The pages of each type; may be called from any thread. */
	public void setPageTypeInfos(HashMap<Integer, PageTypeInfo> pageTypeInfos) {
		mPageTypeInfos = pageTypeInfos;
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/** Whether an EPUB/TXT book is laid out to its end; may be called from any thread. */
	public void setDoneCalculatingPages(final boolean done) {
		mDoneCalculatingPages = done;
		post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < getChildCount(); i++) {
					((PageView) getChildAt(i)).setDoneCalculatingPages(done);
				}
			}
		});
	}

	public void setPageStyle(boolean hasTopLine, int titleColor, Typeface typeface) {
		mHasTopLine = hasTopLine;
		mTitleColor = titleColor;
		mTitleTypeface = typeface;
		for (int i = 0; i < getChildCount(); i++) {
			((PageView) getChildAt(i)).setPageStyle(hasTopLine, titleColor, typeface);
		}
	}

	/** The pages of a type run from its start page to its total, the number of its last page. */
	private int pagesOf(int type) {
		HashMap<Integer, PageTypeInfo> infos = mPageTypeInfos;
		PageTypeInfo pti = infos == null ? null : infos.get(type);
		return pti == null ? 0 : Math.max(0, pti.mTotalPage - pti.mStartPage + 1);
	}

	private int startOf(int type) {
		PageTypeInfo pti = mPageTypeInfos == null ? null : mPageTypeInfos.get(type);
		return pti == null ? 1 : pti.mStartPage;
	}

	@Override
	protected int getPageCount() {
		int count = 0;
		for (int t = 1; t <= PAGE_TYPES; t++) {
			count += pagesOf(t);
		}
		return count;
	}

	/** The page at index; page 1 of the body when there is none. */
	private PageInfo pageAt(int index) {
		for (int t = 1; t <= PAGE_TYPES; t++) {
			int n = pagesOf(t);
			if (index < n) {
				return new PageInfo(t, startOf(t) + index);
			}
			index -= n;
		}
		return new PageInfo(6, startOf(6));
	}

	/** The index of a page, kept within its type's pages; the first page for a type with none. */
	private int indexOf(int type, int pageNo) {
		int index = 0;
		for (int t = 1; t < type && t <= PAGE_TYPES; t++) {
			index += pagesOf(t);
		}
		int n = pagesOf(type);
		if (n == 0) {
			return 0;
		}
		return index + Math.max(0, Math.min(pageNo - startOf(type), n - 1));
	}

	public void setDisplayedViewIndex(int pageType, int pageNo) {
		setDisplayedViewIndex(pageType, pageNo, null);
	}

	/**
	 * Shows a page; for an EPUB/TXT book a read record, when given, decides the page under the
	 * current layout.
	 */
	public void setDisplayedViewIndex(int pageType, int pageNo, BookPagesInfo bpi) {
		mOpenRecord = bpi;
		if (bpi != null && isText() && mBitmapManager != null) {
			synchronized (mBitmapManager) {
				int byRecord = mBitmapManager.getPageNumberByRecord(bpi);
				if (byRecord > 0) {
					pageNo = byRecord;
				}
			}
		}
		setDisplayedViewIndex(indexOf(pageType, pageNo));
	}

	/** Builds the shown pages again, e.g. after the screen size or the layout changed. */
	public void resetDisplayedViewIndex() {
		resetupChildren();
	}

	/**
	 * Shows the page at a zero-based index; may be called from any thread. The index is taken at
	 * once, so a page shown after the call stays; the views follow on the view's thread.
	 */
	public void setmCurrent(int index) {
		if (index != mCurrent) {
			mCurrent = index;
			post(new Runnable() {
				@Override
				public void run() {
					resetupChildren();
				}
			});
		}
	}

	public PageInfo getCurPageInfo() {
		return pageAt(mCurrent);
	}

	public int getCurrentPageNo() {
		return pageAt(mCurrent).pageNo;
	}

	/**
	 * One font size step of an EPUB/TXT book (1 larger, 0 smaller), staying at the same text:
	 * 0, or -1 at the largest or smallest size.
	 */
	public int zoomEpub(int flag) {
		synchronized (mBitmapManager) {
			// the manager's current page is the one it drew last, which may be a neighbour
			mBitmapManager.setCurrentPageNum(getCurrentPageNo());
			int ret = flag == 1 ? mBitmapManager.zoomIn() : mBitmapManager.zoomOut();
			if (ret != 0) {
				return -1;
			}
			mOpenRecord = null;
			mCurrent = mBitmapManager.getCurrentPageNum() - 1;
			return 0;
		}
	}

	@Override
	protected View createPageView(int index, int direction, int width, int height) {
		PageInfo pi = pageAt(index);
		PageView pv = new PageView(getContext(), mBitmapManager, new Point(width, height), null, mLoadHandler);
		pv.setBookType(mBookType);
		pv.setScreenWH(mScreenWidth, mScreenHeight);
		pv.setPageStyle(mHasTopLine, mTitleColor, mTitleTypeface);
		pv.setDoneCalculatingPages(mDoneCalculatingPages);
		if (isText()) {
			pv.mEpubPageNo = pi.pageNo;
			if (direction == 0) {
				pv.setEpubBpi(mOpenRecord);
			}
		}
		pv.blank(pi.pageNo);
		pv.setPage(pi.pageType, pi.pageNo, new Point(width, height), direction, mDoneCalculatingPages);
		return pv;
	}

	@Override
	protected Point getPageSize(View page, int width, int height) {
		Point img = ((PageView) page).getImgSize();
		if (img.x > 0 && img.y > 0) {
			return new Point(img.x, img.y);
		}
		return new Point(width, height);
	}

	@Override
	protected void onPageViewRemoved(View page) {
		((PageView) page).clear();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		PageView pv = (PageView) getDisplayedView();
		if (pv != null) {
			pv.setScale(mScale);
		}
		super.onLayout(changed, l, t, r, b);
		pv = (PageView) getDisplayedView();
		if (pv != null && pv.getImgSize().x > 0 && mReported != mCurrent) {
			mReported = mCurrent;
			post(new Runnable() {
				@Override
				public void run() {
					reportPage();
				}
			});
		}
	}

	@Override
	public void resetupChildren() {
		mReported = -1;
		super.resetupChildren();
	}

	@Override
	protected void onPageSettled(int index, View page) {
		if (mActionListener != null) {
			PageInfo pi = pageAt(index);
			mActionListener.onPageChanged(pi.pageType, pi.pageNo);
		}
	}

	@Override
	protected void onScaleChanged(View page) {
		PageView pv = (PageView) page;
		if (mScale > MIN_SCALE) {
			pv.addZoomView();
		} else {
			pv.removeZoomView();
		}
		reportPage();
	}

	/** Tells the note layers where the drawn page lies and which page it is. */
	private void reportPage() {
		View v = getDisplayedView();
		if (v == null || mActionListener == null) {
			return;
		}
		PageInfo pi = pageAt(mCurrent);
		mActionListener.onImgInfoChange(v.getLeft(), v.getTop(), v.getWidth(), v.getHeight(), mScale);
		mActionListener.onUpdatePdfNote(pi.pageType, pi.pageNo);
	}

	@Override
	public void moveToNext() {
		if (mCurrent < getPageCount() - 1) {
			clearNotes();
		}
		super.moveToNext();
	}

	@Override
	public void moveToPrevious() {
		if (mCurrent > 0) {
			clearNotes();
		}
		super.moveToPrevious();
	}

	private void clearNotes() {
		if (mActionListener != null) {
			PageInfo pi = pageAt(mCurrent);
			mActionListener.onClearPdfNote(pi.pageType, pi.pageNo);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mNoteGesture = mActionListener != null && mActionListener.isTouchNoteTag(e, 0);
		return super.onDown(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mActionListener != null && (mActionListener.onActionMove(e2) || mNoteGesture)) {
			return true;
		}
		if (mActionListener != null) {
			mActionListener.onActionHideToolBar();
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return !mNoteGesture && super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	protected void onTouchUp(MotionEvent e) {
		if (mActionListener != null) {
			mActionListener.onActionUp(e);
		}
		super.onTouchUp(e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mActionListener != null && mActionListener.onActionLongPress(e)) {
			mNoteGesture = true;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mActionListener != null && mActionListener.onActionSingleTapUp(e)) {
			return true;
		}
		int w = getWidth();
		if (isText() && mGoToPageListener != null && e.getY() > getHeight() - BaseDisplayUtil.dp2px(getContext(), 40)) {
			mGoToPageListener.showGotoPageDialog();
		} else if (e.getX() < w / 4) {
			moveToPrevious();
		} else if (e.getX() > w * 3 / 4) {
			moveToNext();
		} else if (mActionListener != null) {
			mActionListener.onActionViewToolBar(-1);
		}
		return true;
	}
}
