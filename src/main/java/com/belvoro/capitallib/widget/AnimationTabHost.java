package com.belvoro.capitallib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

/**
 * A TabHost that animates the tab contents when the tab changes, and tells its listener whether
 * the tab picked already had the focus: true when the current tab is picked again, false just
 * before another tab takes its place.
 */
public class AnimationTabHost extends TabHost {

	public interface OnTabSelectListener {
		void onTabSelected(boolean isFocused);
	}

	private boolean openAnimation;

	/** In and out animation going to a later tab, then in and out going to an earlier one. */
	private int[] tabAnimation;

	private OnTabSelectListener onTabSelectListener;

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOpenAnimation(boolean openAnimation) {
		this.openAnimation = openAnimation;
	}

	public void setTabAnimation(int[] tabAnimation) {
		this.tabAnimation = tabAnimation;
	}

	public void setOnTabSelectedListener(OnTabSelectListener listener) {
		this.onTabSelectListener = listener;
	}

	@Override
	public void setCurrentTab(int index) {
		int current = getCurrentTab();
		if (current < 0) {
			super.setCurrentTab(index);
			return;
		}
		if (onTabSelectListener != null) {
			onTabSelectListener.onTabSelected(index == current);
		}
		if (index == current) {
			return;
		}
		View outView = getCurrentView();
		super.setCurrentTab(index);
		if (openAnimation && tabAnimation != null && getCurrentTab() != current) {
			int first = index > current ? 0 : 2;
			if (outView != null) {
				outView.startAnimation(AnimationUtils.loadAnimation(getContext(), tabAnimation[first + 1]));
			}
			if (getCurrentView() != null) {
				getCurrentView().startAnimation(AnimationUtils.loadAnimation(getContext(), tabAnimation[first]));
			}
		}
	}
}
