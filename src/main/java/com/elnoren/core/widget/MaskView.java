/*
 * Sizing and placement touch only the first child. show and hide share one alpha fade, whose end
 * callback sets visibility and notifies the optional listener. The mask becomes GONE only after
 * the fade out finishes.
 */
package com.elnoren.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;

import com.elnoren.other.R;

/**
 * A mask over its parent that holds a pop-up: its first child, centred, sized to a share of the
 * mask (widthPercentToParent, heightPercentToParent) and framed by the "frame" drawable. It fades
 * in and out; a touch on the mask outside the pop-up hides it.
 */
public class MaskView extends FrameLayout {

	/**
	 * Told when a show or hide fade finishes; the listener passed to show or hide may be null.
	 */
	public interface AnimationEventListener {
		void onShowAnimationEnd(MaskView view);

		void onHideAnimationEnd(MaskView view);
	}

	private static final int DURATION = 200;
	private float widthPercent;
	private float heightPercent;
	private Drawable frame;

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskView);
		frame = a.getDrawable(R.styleable.MaskView_frame);
		// A share of 0 or below leaves that dimension to the child, bounded by the mask's own
		// size.
		widthPercent = a.getFloat(R.styleable.MaskView_widthPercentToParent, 0);
		heightPercent = a.getFloat(R.styleable.MaskView_heightPercentToParent, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (frame != null && getChildCount() > 0)
			getChildAt(0).setBackgroundDrawable(frame);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures all children first; the first child is then measured again with
		// its share: a mask 800 wide with widthPercentToParent 0.8 gives it exactly 640.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() == 0)
			return;
		View child = getChildAt(0);
		int w = getMeasuredWidth(), h = getMeasuredHeight();
		int cw = widthPercent > 0 ? MeasureSpec.makeMeasureSpec((int) (w * widthPercent), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int ch = heightPercent > 0 ? MeasureSpec.makeMeasureSpec((int) (h * heightPercent), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		child.measure(cw, ch);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() == 0)
			return;
		View child = getChildAt(0);
		// Centred by halving the leftover space; with an odd leftover the extra pixel goes to the
		// right or bottom.
		int x = (right - left - child.getMeasuredWidth()) / 2;
		int y = (bottom - top - child.getMeasuredHeight()) / 2;
		child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		// Only the release is tested; the right and bottom edges count as outside, and with no
		// child any release hides the mask.
		if (event.getAction() == MotionEvent.ACTION_UP && (child == null
				|| event.getX() < child.getLeft() || event.getX() >= child.getRight()
				|| event.getY() < child.getTop() || event.getY() >= child.getBottom()))
			hide(null);
		// Every event is consumed, so the mask keeps touches from reaching views beneath it.
		return true;
	}

	public void show(final AnimationEventListener l) {
		// Made visible before the fade in so the animation can be seen.
		setVisibility(View.VISIBLE);
		fade(0, 1, new Runnable() {
			public void run() {
				if (l != null)
					l.onShowAnimationEnd(MaskView.this);
			}
		});
	}

	public void hide(final AnimationEventListener l) {
		fade(1, 0, new Runnable() {
			public void run() {
				setVisibility(View.GONE);
				if (l != null)
					l.onHideAnimationEnd(MaskView.this);
			}
		});
	}

	private void fade(float from, float to, final Runnable onEnd) {
		Animation a = new AlphaAnimation(from, to);
		a.setDuration(DURATION);
		a.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				onEnd.run();
			}
		});
		startAnimation(a);
	}
}
