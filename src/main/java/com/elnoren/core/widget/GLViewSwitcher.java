package com.elnoren.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elnoren.other.R;

/**
 * Shows one of its views at a time and flips to another (a 3D flip drawn by its renderer).
 * A switch asked for while a flip runs is refused.
 */
public class GLViewSwitcher extends FrameLayout {
	private final FlipRenderer renderer = new FlipRenderer(this);
	private int animationDuration = 500;
	private View current;

	public GLViewSwitcher(Context context) {
		super(context);
	}

	public GLViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GLViewSwitcher);
		animationDuration = a.getInt(R.styleable.GLViewSwitcher_animationDuration, animationDuration);
		a.recycle();
	}

	/**
	 * Flips forward to v, adding it first if it is not a child yet.
	 * 
	 * @return false when the switch is refused
	 */
	public boolean showNext(View v) {
		return show(v, true);
	}

	public boolean showPrevious(View v) {
		return show(v, false);
	}

	private boolean show(View v, boolean forward) {
		if (renderer.isFlipping())
			return false;
		if (v.getParent() != this) {
			v.setVisibility(current == null ? View.VISIBLE : View.GONE);
			addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (v == current)
			return true;
		View from = current;
		current = v;
		if (from == null) {
			v.setVisibility(View.VISIBLE);
		} else {
			renderer.flip(from, v, forward, animationDuration);
		}
		return true;
	}

	public void onResume() {
		renderer.onResume();
	}

	public void onPause() {
		renderer.onPause();
	}
}
