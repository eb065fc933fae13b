package com.elnoren.reader;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view that shows one page of a sequence at a time, with its neighbours ready beside it. A
 * horizontal drag moves the page with the finger and turns it when it went far enough, a fling
 * turns it at once; pinching or zoomIn/zoomOut scale the page, which can then be panned. A
 * subclass supplies the number of pages and a view for each page.
 */
public class ReaderView extends ViewGroup implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {
	protected static final float MIN_SCALE = 1.0f;
	protected static final float MAX_SCALE = 2.0f;
	private static final float SCALE_STEP = 1.25f;
	private static final int FLING_VELOCITY = 1000;

	/** index of the page shown */
	protected volatile int mCurrent;
	protected float mScale = MIN_SCALE;
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	private int mXScroll;
	private int mYScroll;
	private boolean mFlung;
	private int mSettled = -1;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	/** How many pages there are. */
	protected int getPageCount() {
		return 0;
	}

	/**
	 * A new view for page index, of a view width x height; direction is 0 for the page to show,
	 * 1 for the one after it, -1 for the one before.
	 */
	protected View createPageView(int index, int direction, int width, int height) {
		return null;
	}

	/** The page's own size at scale 1. */
	protected Point getPageSize(View page, int width, int height) {
		return new Point(width, height);
	}

	/** Page index became the page shown. */
	protected void onPageSettled(int index, View page) {
	}

	/** The scale of the page shown changed. */
	protected void onScaleChanged(View page) {
	}

	/** The view of a page that is no longer kept. */
	protected void onPageViewRemoved(View page) {
	}

	public View getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	public void setDisplayedViewIndex(int index) {
		mCurrent = index;
		resetupChildren();
	}

	public void moveToNext() {
		if (mCurrent + 1 < getPageCount()) {
			mCurrent++;
			resetPosition();
		}
	}

	public void moveToPrevious() {
		if (mCurrent > 0) {
			mCurrent--;
			resetPosition();
		}
	}

	/** Builds the page views again, at the next layout. */
	public void resetupChildren() {
		for (int i = 0; i < mChildViews.size(); i++) {
			onPageViewRemoved(mChildViews.valueAt(i));
		}
		mChildViews.clear();
		removeAllViewsInLayout();
		mSettled = -1;
		resetPosition();
	}

	public void zoomIn() {
		setScale(mScale * SCALE_STEP);
	}

	public void zoomOut() {
		setScale(mScale / SCALE_STEP);
	}

	private void setScale(float scale) {
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		requestLayout();
		post(new Runnable() {
			@Override
			public void run() {
				View v = getDisplayedView();
				if (v != null) {
					onScaleChanged(v);
				}
			}
		});
	}

	private void resetPosition() {
		mXScroll = 0;
		mYScroll = 0;
		mScale = MIN_SCALE;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		int count = getPageCount();
		if (count <= 0 || w <= 0 || h <= 0) {
			return;
		}
		mCurrent = Math.max(0, Math.min(mCurrent, count - 1));
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int key = mChildViews.keyAt(i);
			if (key < mCurrent - 1 || key > mCurrent + 1 || key >= count) {
				View v = mChildViews.valueAt(i);
				removeViewInLayout(v);
				mChildViews.removeAt(i);
				onPageViewRemoved(v);
			}
		}

		View cv = pageView(mCurrent, 0, w, h);
		Point size = getPageSize(cv, w, h);
		int cw = Math.round(size.x * mScale);
		int ch = Math.round(size.y * mScale);
		// a zoomed page pans only as far as it still covers the view; a page at scale 1 moves only sideways
		mXScroll = mScale > MIN_SCALE ? clamp(mXScroll, Math.max(0, (cw - w) / 2)) : mXScroll;
		mYScroll = mScale > MIN_SCALE ? clamp(mYScroll, Math.max(0, (ch - h) / 2)) : 0;
		int cl = (w - cw) / 2 + mXScroll;
		int ct = (h - ch) / 2 + mYScroll;
		place(cv, cl, ct, cw, ch);

		// the neighbours lie in a view-wide slot on either side of the current page's slot
		int slotLeft = cl - Math.max(0, (w - cw) / 2);
		int slotRight = slotLeft + Math.max(w, cw);
		if (mCurrent > 0) {
			View pv = pageView(mCurrent - 1, -1, w, h);
			Point ps = getPageSize(pv, w, h);
			place(pv, slotLeft - w + (w - ps.x) / 2, (h - ps.y) / 2, ps.x, ps.y);
		}
		if (mCurrent + 1 < count) {
			View nv = pageView(mCurrent + 1, 1, w, h);
			Point ns = getPageSize(nv, w, h);
			place(nv, slotRight + (w - ns.x) / 2, (h - ns.y) / 2, ns.x, ns.y);
		}

		if (mSettled != mCurrent) {
			mSettled = mCurrent;
			final int index = mCurrent;
			final View page = cv;
			post(new Runnable() {
				@Override
				public void run() {
					onPageSettled(index, page);
				}
			});
		}
	}

	private View pageView(int index, int direction, int w, int h) {
		View v = mChildViews.get(index);
		if (v == null) {
			v = createPageView(index, direction, w, h);
			addViewInLayout(v, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
			mChildViews.put(index, v);
		}
		return v;
	}

	private static void place(View v, int left, int top, int width, int height) {
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		v.layout(left, top, left + width, top + height);
	}

	private static int clamp(int value, int limit) {
		return Math.max(-limit, Math.min(limit, value));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaleGestureDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			onTouchUp(event);
		}
		return true;
	}

	/** The gesture ended: a page dragged a quarter of the view or more turns, else it goes back. */
	protected void onTouchUp(MotionEvent e) {
		if (mFlung || mScale > MIN_SCALE || mXScroll == 0) {
			return;
		}
		if (mXScroll <= -getWidth() / 4) {
			moveToNext();
		} else if (mXScroll >= getWidth() / 4) {
			moveToPrevious();
		}
		mXScroll = 0;
		requestLayout();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mFlung = false;
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mXScroll -= (int) distanceX;
		mYScroll -= (int) distanceY;
		requestLayout();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mScale > MIN_SCALE || Math.abs(velocityX) < FLING_VELOCITY || Math.abs(velocityX) < Math.abs(velocityY)) {
			return false;
		}
		mFlung = velocityX < 0 ? mCurrent + 1 < getPageCount() : mCurrent > 0;
		if (velocityX < 0) {
			moveToNext();
		} else {
			moveToPrevious();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
		requestLayout();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		setScale(mScale);
	}
}
