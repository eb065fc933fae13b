/*
 * Runs an ordinary SeekBar turned on its side. Measuring swaps width and height, size changes are
 * passed on swapped, and drawing rotates the canvas a quarter turn. Touches are read on the
 * vertical axis and turned into progress here, and the callbacks go to the bar's own listener
 * interface with this bar as the argument.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: the bottom is 0, the top the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;
	private boolean mTouching;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The base listener forwards only progress changes. Start and stop of tracking are sent
		// from onTouchEvent, which handles every touch itself.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mListener != null) {
					// Progress set by setProgressAt during a touch counts as from the user,
					// through mTouching, even though it is set in code.
					mListener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || mTouching);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs go in swapped and the result comes out swapped back, so the base class lays
		// out its horizontal bar along the view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 rotation, x runs upward. Shifting by the height brings the drawing back
		// into view, with the bar's start at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressAt(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressAt(event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setProgressAt(event.getY());
			mTouching = false;
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressAt(float y) {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (h > 0) {
			float fromBottom = getHeight() - getPaddingBottom() - y;
			// fromBottom/h is the share of the track below the finger, kept within 0..1. For
			// example, height 500, padding 10 top and bottom, y=250: h=480, fromBottom=240, 0.5 of
			// a max of 100 gives 50.
			setProgress(Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / h))));
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}
}
