package com.belvoro.capitallib.bookshelf.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.belvoro.capitallib.R;

/**
 * The shelf panel's slide animations from and to the bottom of its parent.
 */
public class AnimationControl {

	public static Animation slideinParentBottom(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
	}

	/**
	 * @param onEnd run when the slide has ended
	 */
	public static Animation slideoutParentBottom(Context context, final Runnable onEnd) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				onEnd.run();
			}
		});
		return animation;
	}
}
