package com.belvoro.xajd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belvoro.capitallib.R;

import java.time.Duration;

/** The screens of the signed-in app as a user reaches them: tabs, the home screen, its search. */
final class Screens {

	private Screens() {
	}

	/** The activity that the tab or host group shows now. */
	static Activity current(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** The screen the home tab shows now. */
	static Activity home(Activity main) {
		return current(current(main));
	}

	/** The text of the text view id. */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The page the web viewer loaded last. */
	static String loaded(Activity viewer) {
		return shadowOf((WebView) viewer.findViewById(R.id.wvContent)).getLastLoadedUrl();
	}

	/** Lets animations and delayed messages run. */
	static void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Searches kw in the search channel (HomeActivity.CHANNEL_*) from the home screen's search
	 * bar, and returns the result screen once it shows its count.
	 */
	static Activity search(Activity main, int channel, String kw) {
		Activity home = home(main);
		EditText bar = home.findViewById(R.id.editSearchBar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		pass(600);
		GridView channels = home.findViewById(R.id.gvSearchChannels);
		channels.performItemClick(channels.getChildAt(channel), channel, channel);
		bar.setText(kw);
		home.findViewById(R.id.btnSearchbar).performClick();
		pass(600);
		Activity results = home(main);
		AppDriver.waitFor("the results of " + kw, () -> text(results, R.id.tvSearchRstCount).length() > 0);
		return results;
	}
}
