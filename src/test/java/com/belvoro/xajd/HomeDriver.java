package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.ui.HomeHostActivity;
import com.belvoro.capitallib.ui.WebViewer;
import com.belvoro.capitallib.util.NetUtil;

import java.util.Map;

/**
 * Drives the screens hosted in the home tab (HomeHostActivity) the way a user does: the home
 * grid's entries, taps on lists and grids, buttons and the Back key.
 */
public final class HomeDriver {

	private HomeDriver() {
	}

	/** Signs in and taps the home grid's entry of that title; returns the screen it opens. */
	public static Activity openFromHome(String title) throws Exception {
		AppDriver.signIn("reader01", "pass01");
		return openEntry(title);
	}

	/** Taps the home grid's entry of that title; returns the screen it opens. */
	public static Activity openEntry(String title) {
		GridView grid = (GridView) host().getLocalActivityManager().getActivity("homeActivity")
				.findViewById(R.id.gvHomeChannels);
		AppDriver.waitFor("the home grid", () -> grid.getAdapter() != null && grid.getCount() > 0);
		for (int i = 0; i < grid.getCount(); i++)
			if (title.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("title")))
				return tap(grid, i);
		throw new AssertionError("no " + title + " on the home grid");
	}

	public static HomeHostActivity host() {
		return (HomeHostActivity) HomeHostActivity.context;
	}

	/** The screen the home tab shows. */
	public static Activity current() {
		return host().getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the item at position; returns the screen shown afterwards. */
	public static Activity tap(AdapterView<?> view, int position) {
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		return current();
	}

	/** Clicks the view of that id on the current screen; returns the screen shown afterwards. */
	public static Activity click(int id) {
		assertTrue(current().findViewById(id).performClick());
		return current();
	}

	/** Presses the Back key; returns the screen shown afterwards. */
	public static Activity back() {
		host().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return current();
	}

	/** Waits until the adapter view holds count items (headers and footers not counted). */
	public static void waitForItems(AdapterView<?> view, int count) {
		AppDriver.waitFor(count + " items in " + view, () -> view.getAdapter() != null
				&& view.getCount() - headersAndFooters(view) == count);
	}

	private static int headersAndFooters(AdapterView<?> view) {
		if (view instanceof android.widget.ListView) {
			android.widget.ListView list = (android.widget.ListView) view;
			return list.getHeaderViewsCount() + list.getFooterViewsCount();
		}
		return 0;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Asserts that the current screen is the web viewer showing the page of that title. */
	public static void assertShowsPage(String title) {
		Activity viewer = current();
		assertTrue(viewer instanceof WebViewer);
		String url = shadowOf((WebView) viewer.findViewById(R.id.wvContent)).getLastLoadedUrl();
		assertEquals(title, text(viewer, R.id.tvWebRecommend));
		String page = NetUtil.getString(url);
		assertTrue(url + " gave " + page, page != null && page.contains("<h3>" + title + "</h3>"));
	}
}
