/*
 * Supplies page bitmaps to a page-curl view and note overlay, serving them from a cache keyed by
 * page number that a background ImgLoadThread fills. Page turns, jumps and zooms move the shared
 * positions mCurPage (shown page) and mPos (load target), then wake the loader, which fetches
 * neighbours of mPos in the current load direction. When a wanted page is not cached yet, a
 * short-lived polling thread waits for it and asks the listener to refresh the view. Book types
 * 101 and 102 go through loadEpubBook, which steps a reading record forwards and backwards. Other
 * types go through loadPdgBook, which loads by page index. Callers must call setBitmapManager
 * before any page call, because most paths lock on or call bmManager.
 */
package com.elnoren.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.document.BitmapInfo;
import com.elnoren.reader.document.BookPagesInfo;
import com.elnoren.reader.document.CurPageNotes;
import com.elnoren.reader.document.InterLink;
import com.elnoren.reader.document.PageInfo;
import com.elnoren.reader.document.PageNote;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.util.BitmapManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapProvider implements CurlView.BitmapProvider, NoteDrawView.NoteProvider {

	/**
	 * Load directions pick which neighbours of mPos the loaders fetch: CUR loads around mPos, NEXT
	 * loads mPos and mPos + 1, PREV loads mPos and the page before it.
	 */
	private static final int LOAD_CUR_PAGE = 0;
	private static final int LOAD_NEXT_PAGE = 1;
	private static final int LOAD_PREV_PAGE = -1;
	
	private static final int REFRESH_CUR_PAGE = 101;
	/**
	 * Selectors for getInitBitmap and getCurlBitmap; they map to page offsets -1, 0 and +1 from
	 * mCurPage.
	 */
	private static final int BITMAP_PREV_PAGE = 104;
	private static final int BITMAP_CUR_PAGE = 105;
	private static final int BITMAP_NEXT_PAGE = 106;
	
	private static final int DRAW_NOTE_HIGHLIGHT = 102;
	
	/**
	 * 300 * 1000 = 300000, returned as is by getTotalPageTimeout.
	 */
	private static final int TOTAL_PAGE_TIMEOUT = 300 * 1000;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this provider.
	 * REFRESH_CUR_PAGE with arg1 0 refreshes at once, and any other arg1 starts a polling thread.
	 * Note highlights are handled only for book types 101 and 102.
	 */
	public final Handler handlerEpub = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_CUR_PAGE:
				if (msg.arg1 == 0) {
					refreshView("REFRESH_CUR_PAGE_0," + msg.obj);
				} else {
					loadCurentThread("REFRESH_CUR_PAGE_1,"+msg.obj);
				}
				break;
			case DRAW_NOTE_HIGHLIGHT:
				if (mBookType == 101 
						|| mBookType == 102) {
					PageNote pn = (PageNote) msg.obj;
					drawNoteHighlight(mCurPage, pn);
				}
				break;
			}
		}
	};
	
	/**
	 * Concurrent map because the loader thread writes while the UI and polling threads read;
	 * entries are recycled when removed through removeCachedPage.
	 */
	private ConcurrentHashMap<Integer, BitmapInfo> mImgCache;
	
	private ImgLoadThread mImgLoadThread = null;

	/**
	 * Shared lock for page turns and loader passes, so a turn never interleaves with a fetch; it
	 * must be non-null before either runs.
	 */
	private BitmapManager bmManager = null;
	private Paint mPaint = null;

	private boolean mStop = false;
	/**
	 * True while a polling thread runs; getInitBitmap and getCurlBitmap start no second one while
	 * it is set.
	 */
	private boolean mCurrentWaitState = false;
	private boolean pageTypeChanged = false;
	/**
	 * Forces one loader pass even when mPos has not changed, for example after a cache clear or
	 * highlight redraw.
	 */
	private boolean needLoad = false;
	/**
	 * Set only during clearAllCache so polling threads quit instead of waiting on pages being
	 * removed.
	 */
	private boolean mClearCache = false;
	private boolean mZoomFont = false;
	private boolean mOpenState = false;
	private boolean mSendDrawMessage = false;
	/**
	 * When set, positions may pass mEndPage and polling waits for mSendDrawMessage instead of a
	 * cached page.
	 */
	private boolean drawCurrentPage = false;
	/**
	 * Set when the loader is created; the loader skips loading until notifyLoadThread clears it.
	 */
	private boolean mStartThread = false;
	private boolean mSleep = false;
	private boolean mFirstOpen = false;
	
	/**
	 * Last mPos the loader handled; the loader sleeps while it equals mPos and needLoad is false.
	 */
	private int mPrePos = 1;
	private int mPos = 1;
	private int mCurPage = 1;
	private int mStartPage = 1;
	private int mEndPage = 1;
	/**
	 * Page number shown in the getPageInfo text.
	 */
	private int mDrawPage = 1;
	private int mTotalPage = 0;
	/**
	 * Page type 6 is also the default that putCacheBmpInfo(bmp, pageNo) stores.
	 */
	private int mPageType = 6;
	private int mLoadDirection = LOAD_CUR_PAGE;
	private int mLoadDirectionPre = LOAD_CUR_PAGE;
	private int mReadType = 0;
	private int mBookType = 0;
	/**
	 * Default geometry, replaced by setScreenSize and the setBackground setters.
	 */
	private int mWidth = 768;
	private int mHeight = 1024;
	private int mVisibleWidth = 768 - 22;
	private int mVisibleHeight = 1024 - 1;
	private int mMarginLeft = 29;
	private int mMarginTop = 7;
	private int mMarginRight = 34;
	private int mMarginBottom = 7;
	private int mOriginalBmpWidth = 717;
	private int mOriginalBmpHeight = 1023;
	private int mZoomIndex = 0;
	private int mBackgroundColor = -1;
	private int mReadMode = 0;
	private int mReadModePre = 0;
	/**
	 * Guards record push and pop to once per turn in loadEpubBook; getCurlBitmap resets it.
	 */
	private int mTurnRecordDone = 0;
	private int mOpenType = 0;
	
	/**
	 * Composed page background, rebuilt only when width or read mode changes.
	 */
	private BitmapInfo mBackground;

	private Bitmap mBackgroundLeft;
	private Bitmap mBackgroundRight;
	private Bitmap mBackgroundTop;
	private Bitmap mBackgroundBottom;
	
	private ReaderViewActionListener mActionListener;
	
	/**
	 * Reading record of the shown page, used to find the page again after a font zoom, reopen or
	 * total-page refresh.
	 */
	private BookPagesInfo mBookpi;
	
	public BitmapProvider(Context c) {
		super();
		// Only the cache and paint are made here; the bitmap manager and load thread come later
		// through setBitmapManager and initLoadThread.
		mImgCache = new ConcurrentHashMap<Integer, BitmapInfo>();
		initPaint();
	}
	
	/**
	 * 画笔初始化
	 */
	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setSubpixelText(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
	}
	
	public void setActionListener(ReaderViewActionListener actionListener) {
		mActionListener = actionListener;
	}
	
	private void logD(String msg) {
		log(0, "bmpProvider", msg);
	}
	
	private void logD(String tag, String msg) {
		log(0, tag, msg);
	}
	
	/**
	 * Type 0 logs at debug, 1 at info, 2 at error and 3 at warn; any other value logs at verbose.
	 */
	private void log(int type, String tag, String msg) {
		switch (type) {
		case 0:
			Log.d(tag, msg);
			break;
		case 1:
			Log.i(tag, msg);
			break;
		case 2:
			Log.e(tag, msg);
			break;
		case 3:
			Log.w(tag, msg);
			break;
		default:
			Log.v(tag, msg);
			break;
		}
	}
	
	@Override
	public BitmapInfo getInitCurBitmap(String flag) {
		// Only the current page records its size (upSize) and may start a polling thread.
		return getInitBitmap(BITMAP_CUR_PAGE, true);
	}
	
	@Override
	public BitmapInfo getInitPrevBitmap(String flag) {
		return getInitBitmap(BITMAP_PREV_PAGE, false);
	}
	
	@Override
	public BitmapInfo getInitNextBitmap(String flag) {
		return getInitBitmap(BITMAP_NEXT_PAGE, false);
	}
	
	
	/**
	 * Picks mCurPage - 1, mCurPage or mCurPage + 1, then records it as mDrawPage before clamping
	 * to mEndPage. For example, with mCurPage 10 and mEndPage 10, the next page becomes 11 and is
	 * clamped back to 10 unless drawCurrentPage is set. A cache miss shows the loading indicator
	 * (0), and for the current page it also polls for that index.
	 */
	private BitmapInfo getInitBitmap(int type, boolean upSize) {
		int index = mCurPage;
		if (type == BITMAP_PREV_PAGE) {
			index = mCurPage - 1;
		} else if (type == BITMAP_CUR_PAGE) {
			index = mCurPage;
		} else if (type == BITMAP_NEXT_PAGE) {
			index = mCurPage + 1;
		}
		mDrawPage = index;
		if (index > mEndPage && !drawCurrentPage) {
			index = mEndPage;
		}
		BitmapInfo b = drawBitmap(index, upSize);
		
		if (b == null && !mCurrentWaitState) {
			sendMessageLoading(0);
			if (type == BITMAP_CUR_PAGE) {
				loadCurentThread("InitBitmap, " + mPos, index);
			}
		}
		
		return b;
	}

	@Override
	public BitmapInfo getPrevBitmap() {
		return getCurlBitmap(BITMAP_PREV_PAGE);
	}

	@Override
	public BitmapInfo getNextBitmap() {
		return getCurlBitmap(BITMAP_NEXT_PAGE);
	}
	
	
	/**
	 * Moves the position for a turn and returns the page at mPos. Turning back from mCurPage 5
	 * with mStartPage 1 gives mCurPage 4 and mPos 3, so the page before the new current one is
	 * returned. Turning forward from 5 gives mCurPage 6 and mPos 6, clamped to mEndPage unless
	 * drawCurrentPage is set. The loader is woken before the lookup so it starts fetching the new
	 * neighbours.
	 */
	private BitmapInfo getCurlBitmap(int type) {
		synchronized (bmManager) {
			if (type == BITMAP_PREV_PAGE) {
				mLoadDirection = LOAD_PREV_PAGE;
				mCurPage = Math.max(mStartPage, mCurPage - 1);
				mPos = Math.max(mStartPage, mCurPage - 1);
			} else if (type == BITMAP_NEXT_PAGE) {
				mLoadDirection = LOAD_NEXT_PAGE;
				mCurPage++;
				if (mCurPage > mEndPage && !drawCurrentPage) {
					mCurPage = mEndPage;
				}
				mPos = mCurPage;
			}
			mDrawPage = mPos;
			mTurnRecordDone = 0;
			notifyLoadThread();
			
			BitmapInfo b = drawBitmap(-1, true);
			if (b == null && !mCurrentWaitState) {
				sendMessageLoading(0);
				loadCurentThread("getCurlBitmap," + mLoadDirection + ", " + mPos, mPos);
			}
			return b;
		}
	}
	
	@Override
	public void curlAnimationBack(int curlToLeft) {
		if (curlToLeft == 2) {
			mPos--;
			mCurPage--;
		} else if (curlToLeft == 1) {
			mPos += 2;
			mCurPage++;
		}
		if (mPos > mEndPage && !drawCurrentPage) {
			mPos = mEndPage;
		}
		mPos = Math.max(mStartPage, mPos);
		notifyLoadThread();
	}

	@Override
	public void onRefreshViewFinish() {
		// Visibility 4 hides the loading indicator; note overlay flags 1 and 2 are cleared before
		// the note positions are recomputed.
		sendMessageLoading(4);
		notifyClearRefreshNote(1);
		notifyClearRefreshNote(2);
		refreshNotePosition("on-RefreshView-finish1");
	}
	
	@Override
	public void onAnimationStart(int type) {
		mZoomIndex = 0;	
		notifyClearRefreshNote(0);
	}
	
	/**
	 * Posts message code 2 with the current page, page type and flag to the listener; nothing is
	 * posted for book types 101 and 102.
	 */
	private void notifyClearRefreshNote(int flag) {
		if (mActionListener != null
				&& mBookType != 101
				&& mBookType != 102) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = mCurPage;
			msg.arg2 = mPageType;
			msg.obj = Integer.valueOf(flag);
			mActionListener.onNotifyMessage(msg);
		}
	}

	@Override
	public void onAnimationFinish(int type, int state, boolean animateBack) {

		// Reports mCurPage; any state other than 1 posts a handler refresh that waits for the page
		// through a polling thread.
		sendPageMessage(mCurPage);
		if (state != 1) {
			refreshViewMessage("animation-Finish");
		}
		notifyClearRefreshNote(2);
		
		refreshNotePosition("on-AnimationFinish1");
	}

	public void setDrawCurrentPageStates(boolean drawPage) {
		drawCurrentPage = drawPage;
	}
	
	public void setSendDrawMessageStates(boolean drawPage) {
		mSendDrawMessage = drawPage;	}

	@Override
	public BitmapInfo getBackgroundBitmap(int width, int height) {
		width += 1;
		height += 1;
		if (mBackground == null 
				|| mBackground.getWidth() != width 
				|| mReadModePre != mReadMode) {
			if (mBackground != null) {
				mBackground.recycle();
				mBackground = null;
			}

			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			b.eraseColor(mBackgroundColor);

			if (mReadMode == 0) {
				Canvas c = new Canvas(b);
				if (mBackgroundLeft != null) {
					c.drawBitmap(
							mBackgroundLeft,
							new Rect(0, 0, mMarginLeft, mBackgroundLeft
									.getHeight()),
							new Rect(0, 0, mMarginRight, height), mPaint);
				}
				if (mBackgroundRight != null) {
					c.drawBitmap(mBackgroundRight, null, new Rect(width
							- mMarginRight, 0, width, height), mPaint);
				}
				if (mBackgroundTop != null) {
					c.drawBitmap(mBackgroundTop, null, new Rect(mMarginRight,
							0, width - mMarginRight, mMarginTop), mPaint);
				}
				if (mBackgroundBottom != null) {
					c.drawBitmap(mBackgroundBottom, null, new Rect(
							mMarginRight, height - mMarginBottom, width
									- mMarginRight, height), mPaint);
				}
			}

			mBackground = new BitmapInfo(b, null, 0);

			mReadModePre = mReadMode;
		}
		return mBackground;
	}
	
	@Override
	public void setScreenSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		mVisibleWidth = mWidth - mMarginRight;
		mVisibleHeight = mHeight - mMarginTop - mMarginBottom;
		
		bmManager.updateScreenInfo(mVisibleWidth - mMarginRight + 1,
				mVisibleHeight + 1);
	}
	
	@Override
	public boolean isCanPrev() {
		// False while mSleep is set; otherwise true only when mCurPage is past mStartPage.
		return !mSleep && (drawCurrentPage ? mCurPage > mStartPage : mCurPage > mStartPage);
	}

	@Override
	public boolean isCanNext() {
		// Still true on the last page (mCurPage == mEndPage); getCurlBitmap then clamps the turn
		// back to mEndPage.
		return !mSleep && (drawCurrentPage || mCurPage <= mEndPage);
	}
	
	@Override
	public boolean isEndPage() {
		// True while pages remain after mCurPage or drawCurrentPage is set.
		return drawCurrentPage || mCurPage < mEndPage;
	}
	
	public void setBitmapManager(BitmapManager bmManager) {
		this.bmManager = bmManager;
	}
	
	/**
	 * Only a cache lookup: idx -1 means mPos. With isUpSize set, a hit records the page size that
	 * refreshNotePosition and the size getters report.
	 */
	private BitmapInfo drawBitmap(int idx, boolean isUpSize) {
		BitmapInfo bmp = null;
		if (idx == -1) {
			bmp = popCachePage(mPos);
		} else {
			bmp = popCachePage(idx);
		}
		
		if (bmp != null && isUpSize) {
			mOriginalBmpWidth = bmp.getWidth();
			mOriginalBmpHeight = bmp.getHeight();
		}

		return bmp;
	}
	
	@Override
	public Bitmap getViewBitmap(int width, int height, float zoomValue) {
		width = (int) (width * zoomValue) + 1;
		height = (int) (height * zoomValue) + 1;
		return getCurrentBitmap(width, height);
	}
	
	/**
	 * Returns a background-coloured bitmap with the cached current page centred on it. An
	 * OutOfMemoryError returns null after requesting garbage collection. If the page is not
	 * cached, the plain background bitmap is returned.
	 */
	private Bitmap getCurrentBitmap(int width, int height) {
		Bitmap bmp = null;
		try {
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bmp.eraseColor(mBackgroundColor);
		} catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {
				bmp = null;
				System.gc();
				System.gc();
			}
			return bmp;
		}

		BitmapInfo b = drawBitmap(mCurPage, true);
		if (b != null) {
			Canvas c = new Canvas(bmp);
			if (mBackground != null && mBackground.getBitmap() != null) {
				c.drawBitmap(mBackground.getBitmap(),
						null, 
						new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
						mPaint);
			}
			if (b != null) {
				// Centring offset: a 1051-wide target and a 701-wide page give left = 175.
				int left = (width - b.getWidth()) / 2;
				int top = (height - b.getHeight()) / 2;
				
				c.drawBitmap(b.getBitmap(), left, top, mPaint);
			}
		}
		return bmp;
	}
	
	/**
	 * Reads word info from the cached BitmapInfo of mCurPage, not from the manager; returns null
	 * when that page is not cached.
	 */
	public PageWordInfo getCurrentPageInfo(boolean isPrint) {
		Log.d("load-Bitmap", "cp =" + mCurPage + ", pos =" + mPos);
		BitmapInfo bi = mImgCache.get(mCurPage);
		PageWordInfo pageWordInfo = null;
		if (bi != null) {
			Log.d("load-Bitmap", "cp =" + bi.startRecord());
			pageWordInfo = bi.getPageWordInfo();
			
		} else {
			Log.d("load-Bitmap", "bi is null");
		}
		
		return pageWordInfo;
	}
	
	public PageWordInfo getCurrentPageInfo0(boolean isPrint) {
		// Moves the manager to mCurPage before asking it, so the manager's current page changes as
		// a side effect.
		bmManager.gotoPage(mCurPage);
		PageWordInfo pwi = bmManager.getCurPageWordInfo();
		if (pwi == null) {
			Log.d("pagewordinfo", "pwi = null, pn =" + mPos);
		} else {
			if (isPrint) {
				pwi.printLog(null);
			}
		}
		return pwi;
	}
	
	
	public InterLink[] getCurrentPageInterLinks(boolean isPrint) {
		// Same side effect as getCurrentPageInfo0: the manager is moved to mCurPage first.
		bmManager.gotoPage(mCurPage);
		InterLink[] links = bmManager.getCurPageInterLinks();
		if (links == null)
			return links;
		if (isPrint) {
			for (int i = 0; i < links.length; i++) {
				Log.d("pagewordinfo", "links: pn =" + mPos + ", " + links[i].toString());
			}
		}
		return links;
	}

	/**
	 * Only logs the manager's last error when bmp is null.
	 */
	private void checkBitmap(Bitmap bmp, int pn, int type, String saveName) {
		if (bmp == null) {
			int err = bmManager.getLastError();
			logD("lastError: " + err);
		}
	}
	
	/**
	 * Runs on the loader thread. It trims the cache to the five pages around mCurPage first, then
	 * loads by book type. Failures are logged and the loader keeps running.
	 */
	public void loadImgAsync() {
		if (mStop){
			return;
		}
		
		try {
			clearCache();
			if (mBookType == 101
					|| mBookType == 102) {
				try {
					loadEpubBook();
				} catch (Exception e) {
					Log.e("load-Bitmap", "loadEpubBook error: " + e.toString());
				}
			} else {
				bmManager.setZoomInfo(mVisibleWidth - mMarginRight + 1, mVisibleHeight + 1);
				loadPdgBook();
			}
		} catch (Exception e) {
			Log.e("imgThread", "loadImg-Async error: " + e.toString());
		}
	}

	/**
	 * True only when mReadType is 1 and the manager reports status 1 for the page; such pages are
	 * skipped until a later pass.
	 */
	private boolean isDownloading(PageInfo pi) {
		if (mReadType == 1) {
			if (bmManager != null) {
				int downloadStatus = bmManager.getDownloadStatus(pi);
				if (downloadStatus == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reuses one PageInfo and only changes pageNo. Each step skips pages that are already cached
	 * or still downloading. For CUR with mPos 5, the order is 4, 5, 6, then 3. A polling thread
	 * starts when page mPos is fetched, or when it is already cached and mPos is below 3.
	 */
	private void loadPdgBook() {
		Bitmap bmp = null;
		synchronized (bmManager) {
		
			PageInfo pi = new PageInfo(mPageType, mPos);
			
			if (mLoadDirection == LOAD_CUR_PAGE) {
				pi.pageNo = mPos - 1;
				// mPos - 1 is fetched only when mPos is past mStartPage.
				if (mPos > mStartPage && !isExistPage(pi.pageNo)
						&& !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
					}
				}

				pi.pageNo = mPos;
				if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
						if (pi.pageNo == mPos) {
							loadCurentThread("load-(pos)="+mPos);
						}
					}
				} else if (isExistPage(pi.pageNo) && !isDownloading(pi) && pi.pageNo < 3) {
					loadCurentThread("load-exist(pos)="+mPos);
				}
				pi.pageNo = mPos + 1;
				// mPos + 1 is fetched only when mPos is before mEndPage.
				if (mPos < mEndPage && !isExistPage(pi.pageNo)
						&& !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
					}
				}

				pi.pageNo = mPos - 2;
				if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
					}
				}
			
			} else if (mLoadDirection == LOAD_NEXT_PAGE) {
				pi.pageNo = mPos;
				if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
						if (pi.pageNo == mPos) {
							loadCurentThread("load-(pos)="+mPos);
						}
					}
				}
				
				if (mPos < mEndPage) {
					pi.pageNo = mPos + 1;
					if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
						bmp = bmManager.getBitmap(pi);
						if (bmp != null) {
							putCacheBmpInfo(bmp, pi);
							// Here pi.pageNo is mPos + 1, so this matches only if mPos moved
							// during the fetch.
							if (pi.pageNo == mPos) {
								loadCurentThread("load-(pos+1)="+(mPos+1));
							}
						}
					}
				}
				
			} else if (mLoadDirection == LOAD_PREV_PAGE) {
				
				pi.pageNo = mPos;
				if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
					bmp = bmManager.getBitmap(pi);
					if (bmp != null) {
						putCacheBmpInfo(bmp, pi);
						// For backward turns getCurlBitmap leaves mPos one below mCurPage, so this
						// fires only when they coincide.
						if (pi.pageNo == mCurPage) {
							loadCurentThread("load-(pos)="+mPos);
						}
					}
				}
				
				if (mPos > mStartPage) {
					pi.pageNo = mPos - 1;
					if (!isExistPage(pi.pageNo) && !isDownloading(pi)) {
						bmp = bmManager.getBitmap(pi);
						if (bmp != null) {
							putCacheBmpInfo(bmp, pi);
							if (pi.pageNo == mCurPage) {
								loadCurentThread("load-(pos-1)="+(mPos-1));
							}
						}
					}
				}
			}
			// Saved so loadEpubBook can detect a reversal from forward to backward.
			mLoadDirectionPre = mLoadDirection;
		}
	}
	
	/**
	 * The manager walks the book by records: getNextPage and getPrevPage step relative to its
	 * current record, and setCurrentRecord moves it onto a cached page's start record, pushing or
	 * popping its record stack. Manager status 1 or 3 switches to index loading in pagesComplete.
	 * Holds both this object's lock and bmManager's lock.
	 */
	private synchronized void loadEpubBook() {
		Bitmap bmp = null;
		synchronized (bmManager) {
			int status = bmManager.getStatus();
			if (status != 1 && status != 3) {
				if (mLoadDirection == LOAD_CUR_PAGE) {
					if (!isExistPage(mPos)) {
						// Without a saved record and outside a zoom the manager's current page is
						// used; otherwise the page is located by record.
						if (mBookpi == null && !mZoomFont) {
							bmp = bmManager.getCurrentPage();
						} else {
							bmp = bmManager.getPageByRecord(mBookpi);
						}
							
						//--------- Get Current Page Number ------------------
						int cur = bmManager.getCurrentPageNum();
						// The manager's page number is adopted only when it has page info; while
						// the total is unknown (below 1) the start page follows it.
						boolean br = bmManager.existPageInfo();
						if (cur != mCurPage && br) {
							mPos = cur;
							mCurPage = mPos;
							if (mTotalPage < 1) {
								mStartPage = mPos;
							}
						}
						
						if (bmp != null) {
							putCacheBmpInfo(bmp, mPos);
						}
					}
					if (mPos > mStartPage && !isExistPage(mPos - 1)) {
						bmp = bmManager.getPrevPage(true);
						if (bmp != null) {
							putCacheBmpInfo(bmp, mPos - 1);
							if (mPos == mCurPage) {
								loadCurentThread("load-n(pos-1)");
							}
						}
					}
					
					// Positions the manager on page mPos's stored records and pushes them, so the
					// next page is read relative to mPos.
					if (!isExistPage(mPos + 1)) {
						setCurrentRecord(mPos, true);

						// mEndPage of 0 or less means no end is known; with mEndPage 10, mCurPage
						// 8 still prefetches and mCurPage 9 does not.
						if (mEndPage <= 0 || mCurPage < mEndPage - 1) {
							bmp = bmManager.getNextPage(true);
							if (bmp != null) {
								putCacheBmpInfo(bmp, mPos + 1);
							}
						}
					}
				} else if (mLoadDirection == LOAD_NEXT_PAGE) {
					if (!isExistPage(mPos)) {
						// Cache miss: steps forward from the manager's current record into mPos.
						bmp = bmManager.getNextPage();
						if (bmp != null) {
							putCacheBmpInfo(bmp, mPos);
						}
					} else {
						// mTurnRecordDone is reset to 0 on every page turn in getCurlBitmap. The record
						// push or pop below therefore runs at most once per turn, even if the
						// loader wakes several times.
						if (mTurnRecordDone == 0) {
							mTurnRecordDone = 1;
							setCurrentRecord(mPos, true);
							
							if (mEndPage <= 0 || mCurPage < mEndPage - 1) {
								if (!isExistPage(mPos + 1)) {
									bmp = bmManager.getNextPage(true);
									if (bmp != null) {
										putCacheBmpInfo(bmp, mPos + 1);
									}
								}
							}
						}
					}
				} else if (mLoadDirection == LOAD_PREV_PAGE) {
					// Reversing after a forward turn pops the record pushed for mPos + 1, or
					// fetches that page backwards if it is missing.
					if (mLoadDirectionPre == LOAD_NEXT_PAGE) {
						if (isExistPage(mPos + 1)) {
							setCurrentRecord(mPos + 1, false);
						} else {
							bmp = bmManager.getPrevPage();
							if (bmp != null) {
								putCacheBmpInfo(bmp, mPos + 1);
							}
						}
					}
					
					if (mTurnRecordDone == 0) {
						mTurnRecordDone = 1;
						// Page 1 has nothing before it, so no backward fetch is made there.
						if (mCurPage > 1) {
							if (!isExistPage(mPos)) {
								bmp = bmManager.getPrevPage(true);
								if (bmp != null) {
									putCacheBmpInfo(bmp, mPos);
								}
								if (!isExistPage(mPos - 1)) {
									// Repositions onto mPos before stepping back into mPos - 1,
									// then onto mPos + 1, popping each time.
									setCurrentRecord(mPos, false);
									bmp = bmManager.getPrevPage(true);
									if (bmp != null) {
										putCacheBmpInfo(bmp, mPos - 1);
										setCurrentRecord(mPos + 1, false);
									}
								}
								// Refreshes as soon as mPos was missing, without waiting for a
								// polling thread.
								refreshView("prevPage3.15");
							} else {
								setCurrentRecord(mPos, false);
								if (!isExistPage(mPos - 1)) {
									bmp = bmManager.getPrevPage(true);
									if (bmp != null) {
										putCacheBmpInfo(bmp, mPos - 1);
									}
								}
							}
						}
					}
				}
				mLoadDirectionPre = mLoadDirection;
			} else {
				// Manager status 1 or 3: pages are loaded by number instead of by stepping.
				pagesComplete();
			}
			
		}

		// Set after every pass so a polling thread in drawCurrentPage mode refreshes once.
		mSendDrawMessage = true;
	}
	
	private int putCacheBmpInfo(Bitmap bmp, PageInfo pi) {
		return putCacheBmpInfo(bmp, pi.pageNo, pi.pageType);
	}
	
	private int putCacheBmpInfo(Bitmap bmp, int pageNo) {
		return putCacheBmpInfo(bmp, pageNo, 6);
	}
	
	/**
	 * For book types 101 and 102 the stored index is the manager's current page number, and the
	 * entry carries word info and the end record; the cache key is still pageNo. Other types use
	 * pageNo as both key and index, with the given page type. put replaces any entry under the
	 * same key, and the returned value is the stored index.
	 */
	private int putCacheBmpInfo(Bitmap bmp, int pageNo, int pageType) {
		int cur = pageNo;
		BitmapInfo bi;
		if (mBookType == 101
				|| mBookType == 102) {

			cur = bmManager.getCurrentPageNum();
			bi = new BitmapInfo(bmp, bmManager.getCurPageWordInfo(), cur);
			BookPagesInfo bpi = bmManager.getPageEndRecord();
			bi.setEndRecord(bpi.getRecord());	
			
		} else {
			bi = new BitmapInfo(bmp, null, cur);
			bi.setPageType(pageType);
		}
		logD("load-Bitmap", "putCacheBmpInfo: pn = "+bi.getIndex()+", pt ="+bi.getPageType()+", w ="+bi.getWidth()
				+", h ="+bi.getHeight()+", curPage ="+ mCurPage);
		pushCachePage(pageNo, bi);
		return cur;
	}
	
	/**
	 * Loads by page number. For CUR with mPos 5, the order is 5, 4, 3, then 6. During a zoom or
	 * first open with a record, the page is located by record and mPos adopts the manager's
	 * number. A polling thread starts when mPos - 1 is fetched while mPos equals mCurPage, or when
	 * mPos is below 3 and that page was already cached.
	 */
	private void pagesComplete() {
		Bitmap bmp;
		if (mLoadDirection == LOAD_CUR_PAGE) {
			logD("load-Bitmap", "1.0 pos = " + mPos + ", curPage =" + mCurPage + ", open ="+mFirstOpen);
			if (mZoomFont || mFirstOpen) {
				if (mBookpi != null) {
					bmp = bmManager.getPageByRecord(mBookpi);
					
					// ----- get current page number
					int cur = bmManager.getCurrentPageNum();
					boolean br = bmManager.existPageInfo();
					if (cur != mPos && br) {
						mPos = cur;
						mCurPage = mPos;
					}
					
				} else {
					bmp = bmManager.getBitmap(mPos);
				}
				// The record fetch runs even when the page is cached; only a miss is stored.
				if (!isExistPage(mPos) && bmp != null) {
					putCacheBmpInfo(bmp, mPos);
				}
			} else if (!isExistPage(mPos)) {
				bmp = bmManager.getBitmap(mPos);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos);
				}
			}
			
			if (!isExistPage(mPos - 1)) {
				bmp = bmManager.getBitmap(mPos - 1);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos - 1);
					if (mPos == mCurPage) {
						loadCurentThread("load-(pos-1)");
					}
				}
			} else if (mPos < 3) {
				loadCurentThread("load-exist(pos)="+mPos);
			}
			
			if (!isExistPage(mPos - 2)) {
				bmp = bmManager.getBitmap(mPos - 2);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos - 2);
				}
			}
			
			
			if (!isExistPage(mPos + 1)) {
				bmp = bmManager.getBitmap(mPos + 1);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos + 1);
				}
			}
		} else if (mLoadDirection == LOAD_NEXT_PAGE) {
			if (!isExistPage(mPos)) {
				bmp = bmManager.getBitmap(mPos);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos);
				}
			}
			
			if (!isExistPage(mPos + 1)) {
				bmp = bmManager.getBitmap(mPos + 1);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos + 1);
				}
			}
		} else if (mLoadDirection == LOAD_PREV_PAGE) {
			if (!isExistPage(mPos + 1)) {
				bmp = bmManager.getBitmap(mPos + 1);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos + 1);
				}
			}
			
			if (!isExistPage(mPos)) {
				bmp = bmManager.getBitmap(mPos);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos);
				}
			}
			
			if (!isExistPage(mPos - 1)) {
				bmp = bmManager.getBitmap(mPos - 1);
				if (bmp != null) {
					putCacheBmpInfo(bmp, mPos - 1);
				}
			}
		}
	}
	
	/**
	 * Does nothing unless pageNo is cached. Otherwise it sets the manager's current record, pushes
	 * or pops the record stack, then sets the end record and page number, in that order.
	 */
	private void setCurrentRecord(int pageNo, boolean isPush) {
		BookPagesInfo bpiStart = new BookPagesInfo();
		BookPagesInfo bpiEnd = new BookPagesInfo();
		BitmapInfo bi = mImgCache.get(pageNo);
		if (bi != null) {
			bpiStart.setRecord(bi.startRecord());
			bpiEnd.setRecord(bi.endRecord());	

			bmManager.setCurrentRecord(bpiStart);

			// push start record into stack;
			if (isPush) {
				bmManager.pushRecordIntoBuffer(bpiStart);
			} else {
				bmManager.popRecordBuffer();
			}
			
			bmManager.setPageEndRecord(bpiEnd);
			bmManager.setCurrentPageNum(bi.getIndex());
		}
	}
	
	private boolean isExistPage(int pageNo) {
		boolean rtVal = false;
		// Missing pages and an empty cache both give false.
		if (mImgCache != null && mImgCache.size() > 0 && mImgCache.get(pageNo) != null) {
			rtVal = true;
		}
		return rtVal;
	}
	
	private void pushCachePage(int pageNo, BitmapInfo bmpInfo) {
		if (mImgCache != null) {
			mImgCache.put(pageNo, bmpInfo);
		}
	}
	
	private BitmapInfo popCachePage(int pageNo) {
		return mImgCache != null ? mImgCache.get(pageNo) : null;
	}
	
	/**
	 * Clearing mStartThread before notify lets the woken loader really load. With no loader yet,
	 * one is created instead, and that first pass is skipped until the next notify.
	 */
	private void notifyLoadThread() {
		if (mImgLoadThread != null) {
			mStartThread = false;
			synchronized (mImgLoadThread) {
				mImgLoadThread.notify();
			}
		} else {
			initLoadThread();
		}
	}
	
	/**
	 * Refreshes the page count on every call, even when the loader already exists.
	 */
	public void initLoadThread() {
		if (mImgLoadThread == null) {
			mImgLoadThread = new ImgLoadThread();
			mStartThread = true;
			mImgLoadThread.start();
		}
		initBookPageCount();
	}
	
	/**
	 * In category mode mEndPage is left to the window that gotoPage sets.
	 */
	public void initBookPageCount() {
		mTotalPage = bmManager.getCount();
		if (!bmManager.getCategoryMode()) {
			mEndPage = mTotalPage;
		}
	}
	
	public void initBookStartPage() {
		if (!bmManager.getCategoryMode()) {
			mStartPage = bmManager.getStartPage();
		}
	}
	
	/**
	 * The record is captured before the cache is cleared because getCurPageBookmark reads the
	 * cached page. The position is then re-found by that record, the cache emptied, the loader
	 * woken and a polling thread started.
	 */
	public void refreshOnTotalPage() {
		initBookPageCount();
		initBookStartPage();
		setDrawCurrentPageStates(false);
		getCurPageBookmark();
		mLoadDirection = LOAD_CUR_PAGE;
		sendUpdateCurrentPage();
		clearAllCache();
		sendDrawCurrentPageMessage();
		loadCurentThread("refreshOnTotalPage");
		sendPageMessage(mCurPage);
	}
	
	@Override
	public void clearCachePage(int type) {
		clearCacheByType(type);
	}

	/**
	 * Keeps the five pages around mCurPage: with mCurPage 10, pages 8 to 12 stay and the rest are
	 * recycled. Keys are copied first so removal does not disturb iteration.
	 */
	private void clearCache() {
		if (mImgCache != null && mImgCache.size() < 1) {
			return;
		}
		
		Set<Integer> keys = new HashSet<Integer>();
		keys.addAll(mImgCache.keySet());
		for(int key : keys) {
			if (key == mCurPage
					|| key == mCurPage - 1 
					|| key == mCurPage + 1 
					|| key == mCurPage - 2 
					|| key == mCurPage + 2) {
				continue;
			}
			removeCachedPage(key);
		}
	}

	private void clearCacheByType(int type) {
		printCache(false);

		if (mImgCache != null && mImgCache.size() < 1) {
			return;
		}
		
		Set<Integer> keys = new HashSet<Integer>();
		keys.addAll(mImgCache.keySet());
		for(int key : keys) {
			if (key == mCurPage
					|| key == mCurPage - 1 
					|| key == mCurPage + 1 
					|| (key == mCurPage - 2  && type == 1) 
					|| (key == mCurPage + 2 && type == 2) 
					) {
				continue;
			}
			removeCachedPage(key);
		}
		System.gc();
		System.gc();

		printCache(false);
	}
	
	/**
	 * Logs nothing unless print is true.
	 */
	private void printCache(boolean print) {
		if (!print) {
			return;
		}
		
		if (mImgCache != null && mImgCache.size() < 1) {
			return;
		}
		
		Set<Integer> keys = new HashSet<Integer>();
		keys.addAll(mImgCache.keySet());
		for(int key : keys) {
			Log.d("load-Bitmap", "all-Cache: cacheSize =" + mImgCache.size()+", key ="+key+", mPos ="+mPos);
		}
		
	}
	
	/**
	 * mClearCache stays set for the whole removal so polling threads exit instead of waiting.
	 */
	private void clearAllCache() {
		mClearCache = true;
		Set<Integer> keys = new HashSet<Integer>();
		keys.addAll(mImgCache.keySet());
		for(int key : keys) {
			removeCachedPage(key);
		}
		mClearCache = false;
	}
	
	/**
	 * Recycles the bitmap, so any BitmapInfo taken from the cache earlier must not be drawn
	 * afterwards.
	 */
	private void removeCachedPage(int index) {
		BitmapInfo bmp = mImgCache.get(index);
		if (bmp != null) {
			mImgCache.remove(index);
			bmp.recycle();
		}
	}

	/**
	 * Captures the record only on the first zoom step (mZoomIndex 0), so repeated zooms return to
	 * the page shown before zooming began. onAnimationStart and gotoPage reset the count.
	 */
	private void getPagesBookmark(int type) {
		if (mZoomIndex == 0) {
			getCurPageBookmark();
		}
		mZoomIndex += type;
	}
	
	/**
	 * Only for book types 101 and 102 with mCurPage cached; a null or empty record leaves mBookpi
	 * unchanged. Returns "" otherwise.
	 */
	private String getCurPageBookmark() {
		String sRecord = "";
		if ((mBookType == 101
				|| mBookType == 102) && isExistPage(mCurPage)) {
			BitmapInfo bi = mImgCache.get(mCurPage);
			sRecord = bi.startRecord();
			if (sRecord != null && !sRecord.equals("")) {
				if (mBookpi == null) {
					mBookpi = new BookPagesInfo();
				}
				mBookpi.setRecord(sRecord);
			}
		}
		
		return sRecord;
	}
	
	@Override
	public void zoomEpubFont(int type) {
		zoomEpubPageFont(type);
	}
	
	/**
	 * Prepares a reflow from the shown page: the start becomes mCurPage and the total 0 (unknown).
	 * A non-zero result from the manager leaves the layout, clears the zoom flag and hides the
	 * indicator. Result 0, which type 0 also gives, empties the cache and polls for mPos.
	 * mZoomFont stays set so later loads locate the page by record.
	 */
	private void zoomEpubPageFont(int type) {
		sendMessageLoading(0);
		
		mZoomFont = true;
		mLoadDirection = LOAD_CUR_PAGE;
		mStartPage = mCurPage;
		mTotalPage = 0;
		getPagesBookmark(type);
		
		int br = 0;
		if (type > 0) {
			br = bmManager.zoomIn();
		} else if (type < 0) {
			br = bmManager.zoomOut();
		} 
		
		if (mActionListener != null) {
			mActionListener.onActionShowHint(type, br, "");
		}
		
		if (br != 0) {
			mZoomFont = false;
			sendMessageLoading(4);
		} else {
			mSendDrawMessage = false;
			drawCurrentPage = false;
			clearAllCache();
			
			mZoomFont = true;
			if (mActionListener != null) {
				mActionListener.onActionAfterZoomFont();
			}
			
			loadCurentThread("zoomFont");
		}
	}
	
	/**
	 * Returns 1 unless zooming with a saved record; the manager's -100 result also maps to 1.
	 */
	public int getCurrentPageNo() {
		int rtVal = 1;
		if (mBookpi != null && mZoomFont) {
			rtVal = bmManager.getPageNumberByRecord(mBookpi);
			if (rtVal == -100) {
				rtVal = 1;
			}
		}
		return rtVal;
	}
	
	public void reloadAllCachePages() {
		// The record is saved before clearing, since clearing removes the page it is read from.
		// needLoad forces a loader pass even though mPos is unchanged.
		sendMessageLoading(0);
		
		getCurPageBookmark();
		
		clearAllCache();
		
		mLoadDirection = LOAD_CUR_PAGE;
		needLoad = true;
		notifyLoadThread();
		
		loadCurentThread("reloadAllCachePages", mCurPage);
	}
	
	private void getPageNoteInfo() {
		CurPageNotes cpns = bmManager.getCurPageNotes();
		printPageNoteInfo(cpns);
	}
	
	/**
	 * Notes are appended after "{" as note text plus "], ", ending with "}." For notes A and B
	 * after text X this gives "X,{A], B], }."
	 */
	private String printPageNoteInfo(CurPageNotes cpns) {
		String sInfo = cpns.toString() + ",{";
		for (int i = 0; i<cpns.Notes.length; i++) {
			PageNote pn = cpns.Notes[i];
			pn.toString();
			sInfo += pn.toString();
			sInfo += "], ";
		}
		sInfo += "}.";
		return sInfo;
	}
	
	@Override
	public void gotoPage(int type, int pageno, boolean firstOpen, BookPagesInfo bpi) {
		logD("goto-Page", "provider goto page start.");
		mZoomFont = false;
		mFirstOpen = firstOpen;
		if (bmManager.getCategoryMode()) {
			mStartPage = pageno - 5;
			mEndPage = pageno + 5;
		} else {
			if (mTotalPage < 1) {
				mStartPage = pageno;
			}
			mEndPage = mTotalPage;
		}
		
		mPageType = type;
		setPos(pageno, firstOpen, false);
		
		if (firstOpen && (mBookType == 101 || mBookType == 102)) {
			if (mOpenState) {
				return;
			}
			mOpenState = true;
			Bitmap bmp;
			mBookpi = bpi;
			if (mBookpi != null) {
				if (mTotalPage > 0) {						
					bmp = bmManager.getPageByRecord(mBookpi);
					int cur = bmManager.getCurrentPageNum();
					boolean br = bmManager.existPageInfo();
					if (cur != mPos && br) {
						mPos = cur;
						mCurPage = mPos;
					}
					if (!isExistPage(mPos) && bmp != null) {
						putCacheBmpInfo(bmp, mPos);
					}
				}
			}
		}
		
		mOpenState = false;

		mLoadDirection = LOAD_CUR_PAGE;
		mZoomIndex = 0;
		
		initLoadThread();
		
		// Clamps the shown page into range, reports mPos, then forces a loader pass and polls for
		// it.
		setCurPage(mPos);
		mDrawPage = mCurPage;
		sendPageMessage();
		needLoad = true;
		mStop = false;
		notifyLoadThread();
		loadCurentThread("goto-Page");
	}
	
	
	@Override
	public void gotoPage(int type, int pageno, int openType, BookPagesInfo bpi) {
		logD("goto-Page", "bmProvider goto page start.");
		mZoomFont = false;
		mOpenType = openType;
		if (bmManager.getCategoryMode()) {
			mStartPage = pageno - 5;
			mEndPage = pageno + 5;
		} else {
			if (mTotalPage < 1) {
				mStartPage = pageno;
			}
			mEndPage = mTotalPage;
		}
		
		mPageType = type;
		setPos(pageno, openType, false);
		
		if (mOpenType == 0 && (mBookType == 101 || mBookType == 102)) {
			if (mOpenState) {
				return;
			}
			mOpenState = true;
			mBookpi = bpi;
		}
		
		mOpenState = false;

		mLoadDirection = LOAD_CUR_PAGE;
		mZoomIndex = 0;
		
		initLoadThread();
		
		setCurPage(mPos);
		mDrawPage = mCurPage;
		sendPageMessage();
		needLoad = true;
		mStop = false;
		notifyLoadThread();
		loadCurentThread("goto-Page");
	}
	
	/**
	 * Returns 1 when bpi is null or the total is unknown. A failed record lookup is logged, and
	 * the manager's current page number is still returned.
	 */
	private int getPageNumByRecord(BookPagesInfo bpi) {
		int rtVal = 1;
		if (bpi != null) {
			if (mTotalPage < 1) {
				return rtVal;
			}
			try {
				bmManager.getPageByRecord(bpi);
			} catch (Exception e) {
				Log.e("", "get page by record error: " + e.toString());
			}
			rtVal = bmManager.getCurrentPageNum();
		}
		
		return rtVal;
	}
	
	/**
	 * With mStartPage 5, page 3 becomes 5 unless reSet is true, which skips the lower clamp.
	 */
	private void setPos(int pageNo, boolean firstOpen, boolean reSet) {
		mPos = pageNo;
		if (mPos > mEndPage && !firstOpen) {
			mPos = mEndPage;
		}
		if (!reSet) {
			mPos = Math.max(mStartPage, mPos);
		}
	}
	
	private void setPos(int pageNo, int firstOpen, boolean reSet) {
		mPos = pageNo;
		if (mPos > mEndPage && firstOpen != 0) {
			mPos = mEndPage;
		}
		if (!reSet) {
			mPos = Math.max(mStartPage, mPos);
		}
	}

	/**
	 * The upper clamp applies only when mEndPage is known (above 0).
	 */
	private void setCurPage(int pageNo) {
		mCurPage = pageNo;
		if (mCurPage < mStartPage) {
			mCurPage = mStartPage;
		} else if (mEndPage > 0 && mCurPage > mEndPage) {
			mCurPage = mEndPage;
		}
	}
	
	private void loadCurentThread(String srcType) {
		loadCurentThreads(srcType, -1);
	}
	
	private void loadCurentThread(String srcType, int page) {
		loadCurentThreads(srcType, page);
	}

	/**
	 * With page -1 each poll reads mPos again, so it follows turns made while it waits. In
	 * drawCurrentPage mode it waits for mSendDrawMessage instead. It gives up after 121 sleeps of
	 * 100 ms (about 12.1 s), clears the zoom flag and hides the indicator (4).
	 */
	private void loadCurentThreads(final String srcType, final int page){
		// polls the cache every 100 ms until the wanted page is ready, then refreshes the view
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Checks run for i from 0 to 121 and the loop breaks once i exceeds 120.
				int count = 120;
				int i = 0;
				boolean isSendDraw = false;
				while (true) {
					mCurrentWaitState = true;
					BitmapInfo bmp;
					if (page == -1) {
						bmp = mImgCache.get(mPos);
					} else {
						bmp = mImgCache.get(page);
					}
					if (mStop || mClearCache) {
						mCurrentWaitState = false;
						return;
					}
		
					if (drawCurrentPage) {
						if (mSendDrawMessage) {
							mSendDrawMessage = false;
							refreshView("loadThread0-" + srcType);
							mCurrentWaitState = false;
							return;
						}
					} else if (bmp != null && !isSendDraw) {
							mSendDrawMessage = false;
							refreshView("loadThread1-" + srcType);
							mCurrentWaitState = false;
							return;
					}
					if (i > count) {
						break;
					}
					sleepTime(100);
					i++;
				}
				if (mZoomFont) {
					mZoomFont = false;
				}
				sendMessageLoading(4);
				mCurrentWaitState = false;
			}
		};
		thread.start();
	}
	
	/**
	 * Often called from the loader or polling threads, not the handler thread; srcType is not
	 * used.
	 */
	private void refreshView(String srcType) {
		if (mActionListener != null) {
			mActionListener.onActionViewRefresh();
		}
	}
	
	public void sendDrawCurrentPageMessage() {
		needLoad = true;
		notifyLoadThread();
	}
	
	/**
	 * Re-finds the page by the saved record when the total is known. reSet skips the lower clamp
	 * in setPos, but setCurPage still clamps mCurPage.
	 */
	public void sendUpdateCurrentPage() {
		
		if (mBookpi != null) {
			if (mTotalPage > 0) {						
				int cur = getPageNumByRecord(mBookpi);
				if (cur != mPos){
					setPos(cur, false, true);
					setCurPage(mPos);
					mDrawPage = mCurPage;
				}
			}
		}
		
	}

	/**
	 * An interruption ends the sleep early and is only printed.
	 */
	public void sleepTime(int imsec) {
		try {
			Thread.sleep(imsec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public int getTotalPageTimeout(){
		return TOTAL_PAGE_TIMEOUT;
	}
	
	/**
	 * Each border strip sets its margin from its size and null sets it to 0; call setScreenSize
	 * afterwards for the visible size to follow.
	 */
	public void setBackgroundLeft(Bitmap bgLeft) {
		mBackgroundLeft = bgLeft;
		if (bgLeft != null) {
			mMarginLeft = mBackgroundLeft.getWidth();
		} else {
			mMarginLeft = 0;
		}
	}
	
	public void setBackgroundRight(Bitmap bgRight) {
		mBackgroundRight = bgRight;
		if (bgRight != null) {
			mMarginRight = mBackgroundRight.getWidth();
		} else {
			mMarginRight = 0;
		}
	}
	
	public void setBackgroundTop(Bitmap bgTop) {
		mBackgroundTop = bgTop;
		if (bgTop != null) {
			mMarginTop = mBackgroundTop.getHeight();
		} else {
			mMarginTop = 0;
		}
	}
	
	public void setBackgroundBottom(Bitmap bgBottom) {
		mBackgroundBottom = bgBottom;
		if (bgBottom != null) {
			mMarginBottom = mBackgroundBottom.getHeight();
		} else {
			mMarginBottom = 0;
		}
	}
	
	/**
	 * The Rect carries the four margins, not coordinates: right and bottom hold the right and
	 * bottom margin sizes.
	 */
	public Rect getMarginRect() {
		return new Rect(mMarginLeft,
				mMarginTop,
				mMarginRight,
				mMarginBottom);
	}
	
	public PageInfo getCurPageInfo() {
		PageInfo pi = new PageInfo();
		pi.pageType = mPageType;
		pi.pageNo = mCurPage;
		return pi;
	}

	
	@Override
	public void sendMessageLoading(int visible) {
		if (mActionListener != null) {
			mActionListener.onActionViewLoading(visible);
		}
	}
	
	private void sendPageMessage() {
		// Reports mPos, which can differ from mCurPage after a backward turn.
		sendPageMessage(mPos);
	}
	
	private void sendPageMessage(int pn) {
		if (mActionListener != null) {
			mActionListener.onActionPageInfoChange(mPageType, pn, mTotalPage);
		}
	}

	@Override
	public void sendMessageViewBar() {
		if (mActionListener != null) {
			mActionListener.onActionViewToolBar(-1);
		}
	}

	@Override
	public void sendMessageJumpPage(int left, int top) {
		if (mActionListener != null) {
			mActionListener.onActionViewGotoPageDialog(left, top);
		}
	}
	
	@Override
	public void sendMessageViewBar(int visiblity) {
		if (mActionListener != null) {
			mActionListener.onActionViewToolBar(visiblity);
		}
	}

	/**
	 * mStop makes the loader and polling threads return. The notify wakes a waiting loader, or
	 * creates one that returns at once. After the join, the one-second sleep gives polling
	 * threads, which check every 100 ms, time to exit before their pages are recycled.
	 */
	public void onDestroy() {
		mStop = true;
		notifyLoadThread();
		try {
			if (mImgLoadThread != null) {
				mImgLoadThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mImgLoadThread = null;
		
		sleepTime(1000);
		
		clearAllCache();
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
		
		System.gc();
	}

	/**
	 * Each wake handles one mPos change or one needLoad request. needLoad is cleared only when
	 * mPos did not change. If both happen together, a second pass follows: the first pass handles
	 * the new mPos, and the next loop sees needLoad still set and runs again. An exception
	 * escaping the loop ends the thread after logging.
	 */
	private final class ImgLoadThread extends Thread {
		private boolean running = true;
		private boolean tState = true;
		public ImgLoadThread() {
			super("ImgLoad"); 
		}
		
		@Override
		public void run(){
			try {
			while (running) {
				if (pageTypeChanged) {
					clearAllCache();
					pageTypeChanged = false;
				}
				if (mStop) {
					return;
				}
				// Waits on its own monitor, the one notifyLoadThread notifies.
				synchronized (mImgLoadThread) {
					while (mPrePos == mPos && !needLoad && !mStop) {
						mImgLoadThread.wait();
					}
					if (mPrePos == mPos) {
						needLoad = false;
					}
				}
	
				mPrePos = mPos;
				
				// mStartThread skips the pass that follows creation until notifyLoadThread clears
				// it.
				if (!mStartThread) {	
					if (!mStop) {
						tState = true;
						loadImgAsync();
						tState = false;
					} else {
						return;
					}
				}
			}
			} catch (Exception e) {
				Log.e("ImgLoadThread", "imgThread error: " + e.toString());
			}
		}
		private boolean loadState() {
			return tState;
		}
	}
	
	public void setReadType(int readType){
		mReadType = readType;
	}
	
	public void setBookType(int bt) {
		mBookType = bt;
	}
	
	@Override
	public void showHint(int type, String msg) {
		if (mActionListener != null) {
			if (type == 0) {
				mActionListener.onActionShowHint(0, 0, msg);
			} else if (type == 2) {
				mActionListener.onActionShowHint(2, 0, msg);
			} else {
				mActionListener.onActionShowHint(type, 0, msg);
			}
		}
	}
	
	public boolean getZoomFontState() {
		return mZoomFont;
	}
	
	public void setZoomFontState(boolean zoom) {
		mZoomFont = zoom;
	}
	
	/**
	 * True when no loader exists; otherwise true while a load pass is running.
	 */
	public boolean getLoadThreadState() {
		boolean state = true;
		if (mImgLoadThread != null) {
			state = mImgLoadThread.loadState();
		}
		return state;
	}
	
	@Override
	public void refreshNotePosition(String flag) {
		if (mActionListener != null
				&& mBookType != 101
				&& mBookType != 102) {
			drawBitmap(mCurPage, true);
			mActionListener.onActionRefreshNotePosition(mOriginalBmpWidth, mOriginalBmpHeight);
		}
	}
	
	@Override
	public void setZoomEnd(boolean end) {
		if (mActionListener != null) {
			mActionListener.onActionZoomPageEnd(end);
		}
	}
	
	public int getBmpMarginRight() {
		return getMarginRight();
	}
	
	public int getBmpMarginBottom() {
		return getMarginBottom();
	}
	
	/**
	 * arg1 1 makes the handler start a polling thread rather than refresh at once.
	 */
	private void refreshViewMessage(String srcType) {
		Message msg = handlerEpub.obtainMessage();
		msg.what = REFRESH_CUR_PAGE;
		msg.arg1 = 1;
		msg.obj = srcType;
		handlerEpub.sendMessage(msg);
	}
	
	public boolean getOpenStates() {
		return mOpenState;
	}
	
	public int getMarginLeft() {
		return mMarginLeft;
	}
	
	public int getMarginTop() {
		return mMarginTop;
	}

	public int getMarginRight() {
		return mMarginRight;
	}

	public int getMarginBottom() {
		return mMarginBottom;
	}

	public int getInitBmpWidth() {
		return mOriginalBmpWidth;
	}
	
	public int getInitBmpHeight() {
		return mOriginalBmpHeight;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}
	
	public void setReadMode(int mode) {
		mReadMode = mode;
	}
	
	/**
	 * Highlights only a non-null note and always returns 0.
	 */
	private int setNoteEditTag(PageNote curPageNote) {

		if (curPageNote != null) {				
			drawNoteHighlight(mCurPage, curPageNote);
		}
		return 0;
	}
	
	private int setNoteSelectedDelete(PageNote selNote) {
		return 0;
	}
	
	/**
	 * The highlight is drawn inside the manager, so the cached bitmap of that page is recycled and
	 * needLoad makes the loader render it again.
	 */
	private int drawNoteHighlight(int page, PageNote curPageNote) {
		bmManager.gotoPage(page);
		bmManager.setHighLightColorTypeAutoChange(1);
		int iRt = bmManager.drawCurPageHighLight(curPageNote);
		Log.d("testNote", "note-Highlight: page =" + mCurPage + ", iRt =" + iRt +
				", selWord:" + curPageNote.getWordBeginAndEnd());
		Log.d("testNote", "note-Highlight: "+curPageNote.getNoteBeginAndEndInfo());

		Log.d("testNote", "note-Highlight: Start cacheSize =" + mImgCache.size());
		removeCachedPage(page);
		Log.d("testNote", "note-Highlight: End cacheSize =" + mImgCache.size());
		
		needLoad = true;
		notifyLoadThread();
		return 0;
	}

	@Override
	public String getPageInfo() {
		String rtVal = "";
		if (mBookType == 101
				|| mBookType == 102) {
			rtVal = mDrawPage + "/" + mTotalPage;
		}
		return rtVal;
	}
	
	@Override
	public String getBookName() {
		String rtVal = "";
		if (mBookType == 101
				|| mBookType == 102) {
			rtVal = bmManager.getBookName();
		}
		return rtVal;
	}
	
	@Override
	public int getEpubMarginLeft() {
		return bmManager.getMarginLeftEpub();
	}
	
	@Override
	public int getEpubMarginRight() {
		return bmManager.getMarginRightEpub();
	}
	
	@Override
	public Rect getEpubMargin() {
		return bmManager.getMarginEpub();
	}
	
	@Override
	public Rect getPageMeshMargin() {
		return getMarginRect();
	}
	
	@Override
	public int onDrawNote(PageNote curNote, int id, int color){
		try {
			switch(id){
			case 1:
				drawNoteHighlight(mCurPage, curNote);
				break;
			case 2:
				setNoteEditTag(curNote);
				break;
			case 6:
				setNoteSelectedDelete(curNote);
				break;
				
			}
		} catch (Exception e) {
			Log.e("UserNote", "menuTapConfirmed Error: " + e.toString());
		}
		return 0;
	}

	@Override
	public void refreshMesh() {
		loadCurentThread("refresh-Mesh");
	}

}
