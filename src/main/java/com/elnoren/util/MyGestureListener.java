package com.elnoren.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a downward drag (mostly vertical, beyond the touch slop) or fling of the finger through
 * onTurnDown().
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final int minDistance;

	public MyGestureListener(Context context) {
		minDistance = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Called for each downward move. */
	public void onTurnDown() {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// e1 is null when the press went to a child view (e.g. a grid's button) and only the moves
		// came here.
		if (e1 != null)
			checkTurnDown(e2.getY() - e1.getY(), e2.getX() - e1.getX(), minDistance);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The velocity gives the direction also without the press; a fling is already past the
		// minimum fling speed.
		checkTurnDown(velocityY, velocityX, 0);
		return false;
	}

	private void checkTurnDown(float dy, float dx, float min) {
		if (dy > min && dy > Math.abs(dx)) {
			onTurnDown();
		}
	}
}
