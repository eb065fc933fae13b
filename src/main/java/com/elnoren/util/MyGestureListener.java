package com.elnoren.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a downward drag or fling of the finger (mostly vertical, beyond the touch slop) through
 * isTurnDown().
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final int minDistance;

	public MyGestureListener(Context context) {
		minDistance = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Called for each downward move. */
	public void isTurnDown() {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		checkTurnDown(e1, e2);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		checkTurnDown(e1, e2);
		return false;
	}

	private void checkTurnDown(MotionEvent e1, MotionEvent e2) {
		if (e1 == null || e2 == null)
			return;
		float dy = e2.getY() - e1.getY();
		float dx = e2.getX() - e1.getX();
		if (dy > minDistance && dy > Math.abs(dx)) {
			isTurnDown();
		}
	}
}
