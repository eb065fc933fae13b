/*
 * Builds the window once in the constructor from the popup layout, with the given content put
 * inside its tracks group. show then measures the window against the screen, picks the side of the
 * anchor, places the window centred on the anchor but kept on screen, and moves the arrow to point
 * at the anchor's centre. setMode and setOffsetY take effect only at the next show; setReadMode
 * changes the background at once and the arrow at the next show.
 */
package com.elnoren.reader;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elnoren.reader.phone.R;

/**
 * A pop-up window beside an anchor view, with an arrow pointing at the anchor; it holds a given
 * content view and closes on a touch outside it.
 */
public class QuickAction {
	/** open below the anchor, or above it where there is more room there */
	public static final int MODE_AUTO = 0;
	/** always open below the anchor */
	public static final int MODE_DROP_DOWN = 1;

	private final View mAnchor;
	private final View mRoot;
	private final View mBack;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final PopupWindow mWindow;
	private int mMode = MODE_AUTO;
	private int mOffsetY;
	private int mReadMode;

	public QuickAction(View anchor, View content) {
		mAnchor = anchor;
		mRoot = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup, null);
		mBack = mRoot.findViewById(R.id.win_back);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		((ViewGroup) mRoot.findViewById(R.id.tracks)).addView(content);
		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/** The distance between the anchor and the pop-up. */
	public void setOffsetY(int offsetY) {
		mOffsetY = offsetY;
	}

	/** 0 day, 1 night. */
	public void setReadMode(int readMode) {
		mReadMode = readMode;
		mBack.setBackgroundResource(readMode == 1 ? R.drawable.popup_night : R.drawable.popup);
	}

	public void show() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		DisplayMetrics dm = mAnchor.getResources().getDisplayMetrics();
		// Compares the room above the anchor (anchor.top) with the room below it. For example, on
		// a screen 1920 high with the anchor at 1500..1600, there is 1500 above and 320 below, so
		// the window opens above.
		boolean below = mMode == MODE_DROP_DOWN || anchor.top < dm.heightPixels - anchor.bottom;

		ImageView arrow = below ? mArrowUp : mArrowDown;
		mArrowUp.setVisibility(below ? View.VISIBLE : View.GONE);
		mArrowDown.setVisibility(below ? View.GONE : View.VISIBLE);
		arrow.setImageResource(below ? (mReadMode == 1 ? R.drawable.arrow_up_night : R.drawable.arrow_up)
				: (mReadMode == 1 ? R.drawable.arrow_down_night : R.drawable.arrow_down));
		// AT_MOST with the screen size gives the wrapped size of the window, never more than the
		// screen, which the placement below needs before anything is shown.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();
		// Centres the window on the anchor, then keeps it within 0..widthPixels-width. For
		// example, screen 1080, width 600, anchor centre 1000: 1000-300=700, which is cut to 480.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, dm.widthPixels - width));
		int y = below ? anchor.bottom + mOffsetY : Math.max(0, anchor.top - height - mOffsetY);
		if (!below) {
			// Above the anchor, the window is cut to the room left there, so a tall window does
			// not run down over the anchor.
			mWindow.setHeight(Math.min(height, anchor.top - mOffsetY));
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// Puts the arrow's centre under the anchor's centre, measured from the window's left edge.
		// With the example above, the margin is 1000-480 minus half the arrow width, and it is
		// never negative.
		lp.leftMargin = Math.max(0, anchor.centerX() - x - arrow.getMeasuredWidth() / 2);
		arrow.setLayoutParams(lp);
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
