/*
 * Routes touch events from a CurlView to page curling, note drawing and tap handling.
 * Single-finger up, down and move events are handled directly, depending on note mode and book
 * type. Every event is then passed to a GestureDetector, whose callbacks on this object run
 * curling, long press and taps. A stroke's first scroll starts a curl by setting iFlags and
 * mPageCurling, later scrolls move it, and the up event ends it and clears both. Note mode blocks
 * curling and sends strokes to the NoteDrawView for book types 101 and 102, or to the
 * ReaderViewActionListener otherwise.
 */
package com.elnoren.reader.curl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.ReaderViewActionListener;

/////////////////////////////////////////////////
//对Curl传过来的点击屏幕事件进行拦截，处理
/////////////////////////////////////////////////
public final class GridInputProcessorCurl implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	private GestureDetector mGestureDetector;
	private CurlView mCurlView;
	private static final float PRESSURE_THRESHOLD = 0.67f;
	/**
	 * mPageCurling is true from the first scroll of a stroke until its up or cancel event;
	 * mZoomGesture is set through setScaleEnd and stops onScroll from curling.
	 */
	private boolean mGestureInProgress, mPageCurling, mZoomGesture, mNoteMode;
	private boolean mSleep;
	private NoteDrawView mNoteView = null;
	/**
	 * Private copies made with MotionEvent.obtain, which must be recycled before they are replaced
	 * or dropped, as reset and the move branch of actionMultiTouch do.
	 */
	private MotionEvent mCurrEvent, mPrevEvent;
	/**
	 * The span lengths and the scale factor use -1 to mean "not yet computed" for the lazy getters
	 * below.
	 */
	private float mCurrLen, mPrevLen, mScaleFactor, mPrevFingerDiffX, mPrevFingerDiffY, mCurrFingerDiffX, mCurrFingerDiffY, mCurrPressure, mPrevPressure;
	private boolean mPointerOneUp, mPointerTwoUp;
	/**
	 * 0 means no curl has started in this stroke; 1 means the first scroll already set the curl
	 * start, so later scrolls only move it.
	 */
	private int iFlags = 0;
	/**
	 * Same one-shot marker for the zoom anchor; setScaleEnd(true) sets it back to 0.
	 */
	private int iFlagsScroll = 0;
	private int	mBookType = 0;										//book type
	private int mFromType = 0;
	private ReaderViewActionListener actionListener;
	
	public GridInputProcessorCurl(Context context, CurlView curlview) {
		mCurlView=curlview;
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(true);
		mZoomGesture = false;
		mSleep = false;
		mNoteMode = false;
	}
	/**
	 * Always returns true, so the view keeps receiving the rest of the stroke.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		// Get action code
		final int action = event.getAction();
		if (event.getPointerCount() == 1 && !mGestureInProgress) {
			// One finger on the screen and no secondary gestures
			switch (action) {
			// Outside note mode, lifting the finger ends the curl at the lift point and clears
			// iFlags, so the next scroll starts a fresh curl.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mNoteMode) {
					iFlags = 0;
					mCurlView.setTouchEnd(event.getX(),event.getY());
					mCurlView.actionUp(event);
					mPageCurling = false;
				}
				if (mNoteView != null && mNoteMode) {			
					if(mBookType == 101 || mBookType == 102) {
						mNoteView.hideMagnifier();
					}else if(actionListener != null) {
						actionListener.onActionUp(event);
					}
				}
				
				break;
			case MotionEvent.ACTION_DOWN:
				if (mNoteView != null && mNoteMode) {
					if(mBookType == 101 || mBookType == 102) {
						mNoteView.onTouchDown(event);				
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mNoteView != null && mNoteMode) {
					if(mBookType == 101 || mBookType == 102) {
						mNoteView.onTouchMove(event);
					}else if(actionListener != null) {		//不能bebok类型。图片也画线
						actionListener.onActionMove(event);
					}
				}
				break;
			}
		} else {
			// Multiple fingers on the screen or a gesture is already in progress
			if (mBookType != 101 && mBookType != 102 && !mPageCurling) {
				if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
					event.getPointerCount();
				}
			}
		}
		
		// The detector also gets the events handled above, so scrolls, taps and long presses are
		// still recognised for them.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Reads pointer indexes 0 and 1 of both events, so both events need two pointers and
	 * mPrevEvent must already be set.
	 */
	private void setContext(MotionEvent current) {
		// Reset current context
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
		}
		// Clears the cached spans and ratio so the getters recompute them from the new finger
		// offsets.
		mCurrLen = mPrevLen = -1.0f; // Invalid value
		mScaleFactor = -1.0f; // Invalid value
		mCurrEvent = MotionEvent.obtain(current);

		// Store relative coordinates to previous event
		MotionEvent prev = mPrevEvent;

		float px0 = prev.getX(0);
		float py0 = prev.getY(0);
		float px1 = prev.getX(1);
		float py1 = prev.getY(1);
		float cx0 = current.getX(0);
		float cy0 = current.getY(0);
		float cx1 = current.getX(1);
		float cy1 = current.getY(1);

		float pvx = px1 - px0;
		float pvy = py1 - py0;
		float cvx = cx1 - cx0;
		float cvy = cy1 - cy0;

		// Previous relative coordinates of the 2nd finger compared to the 1st finger
		mPrevFingerDiffX = pvx;
		mPrevFingerDiffY = pvy;

		// Current relative coordinates of the 2nd finger compared to the 1st finger
		mCurrFingerDiffX = cvx;
		mCurrFingerDiffY = cvy;
		
		mCurrPressure = current.getPressure(0) + current.getPressure(1);
		mPrevPressure = prev.getPressure(0) + prev.getPressure(1);
	}

	private void reset() {
		// Reset previous context
		if (mPrevEvent != null) {
			mPrevEvent.recycle();
			mPrevEvent = null;
		}
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
			mCurrEvent = null;
		}
	}

	private float getScaleFactor() {
		if (mScaleFactor == -1.0f) {
			// Ratio of the current to the previous finger span: fingers 100 px apart, then 150 px
			// apart, give 1.5.
			mScaleFactor = getCurrentSpan() / getPreviousSpan();
		}
		return mScaleFactor;
	}

	private float getPreviousSpan() {
		if (mPrevLen == -1.0f) {
			float pvx = mPrevFingerDiffX;
			float pvy = mPrevFingerDiffY;
			// Length of the offset between the fingers: an offset of (30, 40) gives 50.
			mPrevLen = (float) Math.sqrt(pvx * pvx + pvy * pvy);
		}
		return mPrevLen;
	}

	private float getCurrentSpan() {
		if (mCurrLen == -1.0f) {
			float cvx = mCurrFingerDiffX;
			float cvy = mCurrFingerDiffY;
			mCurrLen = (float) Math.sqrt(cvx * cvx + cvy * cvy);
		}
		return mCurrLen;
	}
	//准确接收DrawMode的单点事件实现
	public boolean onDown(MotionEvent e) {
		// 隐藏亮度调节控件
		if(actionListener != null)
			actionListener.onActionViewLightnessBar(View.GONE);
		// Returning true from onDown lets the GestureDetector go on to report scrolls, flings and
		// taps for this stroke.
		return true;
	}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
	public void onLongPress(MotionEvent e) {
		if (actionListener != null) {
			actionListener.onActionLongPress(e);
		}
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// On the first scroll the curl is anchored at the down position e1 and given the
		// horizontal distance. Each later scroll moves the curl with the current event e2.
		if (!mGestureInProgress && !mZoomGesture && !mNoteMode) {
			if(iFlags<1) {
				iFlags = 1;
				mPageCurling = true;
				mCurlView.setTouchBegin(e1.getX(), e1.getY());
				mCurlView.onSingleTapScroll(e1, (int)distanceX);
			}
			else {
				mCurlView.setTouchMaxEnd(e2);
				mCurlView.actionTouch(e2);
				mCurlView.actionMove(e2);				
			}
		}
		// During a zoom only the first scroll records the scale anchor, until setScaleEnd(true)
		// clears iFlagsScroll.
		if(mZoomGesture && !mNoteMode) {
			if(iFlagsScroll<1) {
				iFlagsScroll = 1;
				mCurlView.setTouchScaleBegin(e2.getX(), e2.getY());
			}
		}
		return true;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	//准确接收DrawMode的双击事件实现
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	public boolean getZoomGesture() {
		return mZoomGesture;
	}
	
	private boolean getTouchNoteTag(MotionEvent e) {
		boolean isTouchTag = false;
		if (actionListener != null) {
			// The second argument is passed as 0; with no listener, a tap never counts as hitting
			// a note tag.
			isTouchTag = actionListener.isTouchNoteTag(e,0);
		}
		return isTouchTag;
	}
	//准确接收DrawMode的单击事件实现
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Outside zoom and note mode a tap goes to the curl view unless the view is asleep or the
		// tap hit a note tag. In note mode the tap goes to the listener unless it hit a tag.
		// During a zoom outside note mode the tap is dropped.
		boolean isTouchTag = getTouchNoteTag(e);
		if (! mZoomGesture && !mNoteMode) {
			if (mSleep) {
				return true;
			}
			if (isTouchTag) {
				return true;
			}
			mCurlView.onSingleTapConfirmed(e, e.getX(), e.getY());
		}
		if (mNoteMode && actionListener != null && !isTouchTag) {
			actionListener.onActionSingleTapUp(e);
		}
		return true;
	}
	
	public boolean setScaleEnd(boolean scaleend) {
		// false marks a zoom as running, which blocks curling in onScroll; true ends it and
		// re-arms the scale anchor.
		mZoomGesture = ! scaleend;
		if (scaleend) {
			iFlagsScroll = 0;
		}
		return true;
	} 
	
	private boolean actionMultiTouch(MotionEvent event){
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			mPointerOneUp = true;
			mPointerTwoUp = true;
		// ACTION_UP and ACTION_POINTER_UP fall through into the shared release code below, so any
		// pointer release ends the gesture and drops both stored events.
		case MotionEvent.ACTION_POINTER_UP:
			if (mPointerOneUp)
				mPointerTwoUp = true;
			mPointerOneUp = true;
		case MotionEvent.ACTION_POINTER_2_UP:
			// This branch runs only when entered at the ACTION_POINTER_2_UP case.
			if (action == MotionEvent.ACTION_POINTER_2_UP){
				if (mPointerTwoUp)
					mPointerOneUp = true;
				mPointerTwoUp = true;
			}
			if (mPointerOneUp || mPointerTwoUp) {
				setContext(event);
				// At least one pointer released => release gesture
				mGestureInProgress = false;
				reset();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses the pressure sums stored by the last setContext: sums of 1.0 then 0.8 give 0.8,
			// which passes the 0.67 threshold, while 0.6 would not.
			float pressureSum = mCurrPressure/mPrevPressure;
			// Check if we can use this event sequence for zooming
			if (pressureSum > PRESSURE_THRESHOLD) {
				setContext(event);
				getScaleFactor();
				// For book types 101 and 102 the zoom flag is forced off. Both branches keep the
				// current event as the next previous event.
				if (mBookType == 101 || mBookType == 102) {
					mPrevEvent.recycle();
					mPrevEvent = MotionEvent.obtain(event);
					mZoomGesture = false;
				} else {
					mPrevEvent.recycle();
					mPrevEvent = MotionEvent.obtain(event);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mGestureInProgress = false;
			reset();
			break;
		}

		return true;
	}
	
	public void setBookType(Context context ,int bt) {
		mBookType = bt;
	}
	
	public void setNoteMode(boolean nm) {
		// While true, curling is off and taps and strokes go to the note view or the listener.
		mNoteMode = nm;
	}
	
	public boolean getNoteMode() {
		return mNoteMode;
	}
	
	public void setNoteView(NoteDrawView ndv) {
		mNoteView = ndv;
	}
	
	public void setFromType(int ft) {
		mFromType = ft;
	}
	
	//增加action监听
	public void setActionListener(
			ReaderViewActionListener actionListener) {
		this.actionListener = actionListener;
	}
}
