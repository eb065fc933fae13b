package com.elnoren.core.widget;

import android.view.View;

/**
 * Stand-in for GLViewSwitcher's OpenGL flip renderer, which draws the 3D flip between two views
 * on a GL surface; no GL draws here. It does the switch itself: the target view is shown and the
 * other hidden at once, and the flip counts as running for its duration, during which
 * no other flip starts.
 */
public class FlipRenderer {

	private final View host;
	private boolean flipping;

	public FlipRenderer(View host) {
		this.host = host;
	}

	public boolean isFlipping() {
		return flipping;
	}

	/**
	 * @param forward the flip's direction (next or previous); it changes no outcome here
	 */
	public void flip(View from, View to, boolean forward, int duration) {
		flipping = true;
		to.setVisibility(View.VISIBLE);
		from.setVisibility(View.GONE);
		host.postDelayed(new Runnable() {
			public void run() {
				flipping = false;
			}
		}, duration);
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
