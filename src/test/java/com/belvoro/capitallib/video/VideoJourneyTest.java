/*
 * Walks the video features through the home tab's activity group. After signing in, each test taps
 * into the hot-video channel, a category or the home search bar, waits for the screen's rows, and
 * checks the episode list, the player or the paged results. The helpers read the tab's current
 * activity again on every call, so each tap acts on whatever screen the previous step switched to.
 * Playback is checked through ShadowMediaPlayer shadows gathered by a create listener, and fixed
 * spans of main-looper idling drive the player's clock and time label.
 */
package com.belvoro.capitallib.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.ui.CategoryVideoActivity;
import com.belvoro.capitallib.ui.ChannelHotVideo;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.HomeHostActivity;
import com.belvoro.capitallib.ui.SearchVideoItemActivity;
import com.belvoro.capitallib.ui.SearchVideoResultActivity;
import com.belvoro.capitallib.ui.VideoSearchResultActivity;
import com.belvoro.xajd.AppDriver;
import com.elnoren.video.database.SSVideoPlayListBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The video jobs from the home grid and the home search bar to an episode playing. */
@RunWith(RobolectricTestRunner.class)
public class VideoJourneyTest {

	/** The screen the home tab shows. */
	private static Activity shown() {
		// The current child of the LocalActivityManager of HomeHostActivity.context is the screen
		// on show, so callers fetch it after each switch rather than keeping it.
		return ((ActivityGroup) HomeHostActivity.context).getLocalActivityManager().getCurrentActivity();
	}

	/** Waits for the list of the screen now shown to hold more than n rows, then taps row i. */
	private static Activity tap(int list, int n, int i) {
		// The screen is captured before the tap, so the caller gets back the screen whose row was
		// tapped, not the screen that the tap opens.
		Activity screen = shown();
		// The list must exist and hold more than n items. For example, tap(R.id.lvSearchRst, 10,
		// 10) needs 11 items so that position 10 exists, and a footer row counts as one of them.
		AppDriver.waitFor("the rows of " + screen, () -> screen.findViewById(list) != null
				&& ((AdapterView<?>) screen.findViewById(list)).getCount() > n);
		AdapterView<?> rows = (AdapterView<?>) screen.findViewById(list);
		// Passes the laid-out child at index i with that position and id to the item-click
		// listener, as a real tap would; index and position agree only while the list starts at
		// its first row.
		rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The episodes screen now shown, once its rows are in: their titles. */
	private static String episodes() {
		Activity screen = shown();
		assertTrue(screen instanceof SearchVideoItemActivity);
		ListView rows = (ListView) screen.findViewById(R.id.lvSearchRst);
		AppDriver.waitFor("the episodes", () -> rows.getCount() > 0);
		// The title and every row's file name are joined with "|", so a single string equality
		// checks the series name and the episode order and count.
		StringBuilder titles = new StringBuilder(text(screen, R.id.tvTitle));
		for (int i = 0; i < rows.getCount(); i++)
			titles.append("|").append(((SSVideoPlayListBean) rows.getItemAtPosition(i)).getStrVideoFileName());
		return titles.toString();
	}

	@Test
	public void aHotSeriesPlaysItsEpisodes() throws Exception {
		// Sign-in opens the main screen, and the home tab that the helpers read belongs to it.
		AppDriver.signIn("reader01", "pass01");
		tap(R.id.gvHomeChannels, 5, 5);
		assertTrue(shown() instanceof ChannelHotVideo);
		tap(R.id.gvHotBooks, 0, 0);
		assertEquals("中国古代史|中国古代史 第1讲|中国古代史 第2讲|中国古代史 第3讲", episodes());
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of each MediaPlayer created from here on: index 0 is the first
		// episode's player and index 1 is the player built when episode 2 is chosen.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		tap(R.id.lvSearchRst, 0, 0);
		// The player is started outside the tab group, so its intent is taken from the
		// application's queue of started activities and opened through AppDriver.
		Activity player = AppDriver.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AppDriver.waitFor("the episode to play", () -> players.size() == 1 && players.get(0).getState() == State.STARTED
				&& !player.findViewById(R.id.video_pb_wait).isShown());
		assertEquals("中国古代史 第1讲", text(player, R.id.video_tv_video_name));
		SeekBar seek = (SeekBar) player.findViewById(R.id.video_sb_process_play);
		// A maximum of 30000 fits the 00:30 that the time label shows as the total.
		assertEquals(30000, seek.getMax());
		// Five seconds of idling advance the clock and the player's label updates, so 00:05 of
		// 00:30 is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:05/00:30", text(player, R.id.video_tv_time));

		player.findViewById(R.id.video_ib_play_pause).performClick();
		AppDriver.waitFor("the pause", () -> players.get(0).getState() == State.PAUSED);
		// While paused, another 5 s of idling must leave the label at 00:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:05/00:30", text(player, R.id.video_tv_time));
		player.findViewById(R.id.video_ib_play_pause).performClick();
		AppDriver.waitFor("the play", () -> players.get(0).getState() == State.STARTED);
		((SeekBar.OnSeekBarChangeListener) player).onStartTrackingTouch(seek);
		seek.setProgress(20000);
		((SeekBar.OnSeekBarChangeListener) player).onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:22/00:30", text(player, R.id.video_tv_time));

		// Child 1 of the button row is episode 2. Choosing it must end the first player and create
		// a second player on episode 2's file.
		LinearLayout buttons = (LinearLayout) player.findViewById(R.id.video_linearLayout_episode_buttons);
		assertEquals("第2集", ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		AppDriver.waitFor("episode 2", () -> players.size() == 2 && players.get(1).getState() == State.STARTED);
		assertEquals(State.END, players.get(0).getState());
		assertEquals(DataSource.toDataSource("http://www.video-portal.example/media/s01-2.wav"), players.get(1).getDataSource());
		assertEquals("中国古代史 第2讲", text(player, R.id.video_tv_video_name));

		player.findViewById(R.id.video_ib_video_detail_info).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("主讲人：王立", ((TextView) details.findViewById(R.id.dialog_detail_speaker)).getText().toString());
		assertEquals("评分：9.1", ((TextView) details.findViewById(R.id.dialog_detail_score)).getText().toString());
	}

	@Test
	public void aCategoryListsItsSeriesTenAPage() throws Exception {
		AppDriver.signIn("reader01", "pass01");
		tap(R.id.gvHomeChannels, 5, 5);
		shown().findViewById(R.id.btnHotBookCategory).performClick();
		assertTrue(shown() instanceof CategoryVideoActivity);
		tap(R.id.lvCategory, 2, 0);
		Activity series = shown();
		assertTrue(series instanceof SearchVideoResultActivity);
		ListView rows = (ListView) series.findViewById(R.id.lvSearchRst);
		// The count is 10 series plus one footer row. With 11 results in total, the second page
		// adds one series.
		AppDriver.waitFor("the first page", () -> rows.getAdapter().getCount() == 10 + 1);
		assertEquals("历史", text(series, R.id.tvTitle));
		assertEquals(series.getString(R.string.search_result_count, 11), text(series, R.id.tvSearchRstCount));
		View more = series.findViewById(R.id.btnMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		AppDriver.waitFor("the second page", () -> rows.getAdapter().getCount() == 11 + 1);
		// The more button is hidden once the last page is in.
		assertEquals(View.GONE, more.getVisibility());
		// Position 10 is the eleventh series, the one that came with the second page.
		tap(R.id.lvSearchRst, 10, 10);
		assertEquals("考古发现|考古发现 第1讲", episodes());
	}

	@Test
	public void theSearchBarFindsSeriesByKeyword() throws Exception {
		AppDriver.signIn("reader01", "pass01");
		Activity home = shown();
		EditText bar = (EditText) home.findViewById(R.id.editSearchBar);
		long t = SystemClock.uptimeMillis();
		// A touch-down on the bar and 1 s of idling come before the tap on gvSearchChannels, where
		// the position HomeActivity.CHANNEL_VIDEO selects videos.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(R.id.gvSearchChannels, 5, HomeActivity.CHANNEL_VIDEO);
		bar.setText("历史");
		home.findViewById(R.id.btnSearchbar).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity found = shown();
		assertTrue(found instanceof VideoSearchResultActivity);
		ListView rows = (ListView) found.findViewById(R.id.lvSearchRst);
		AppDriver.waitFor("the first page and the count", () -> rows.getAdapter().getCount() == 10 + 1
				&& text(found, R.id.tvSearchRstCount).length() > 0);
		assertEquals(found.getString(R.string.search_result_count, 11), text(found, R.id.tvSearchRstCount));
		// the footer row, outside its button, opens nothing
		tap(R.id.lvSearchRst, 10, 10);
		assertSame(found, shown());
		found.findViewById(R.id.btnMore).performClick();
		// Here the count becomes 11 with no extra row: all 11 results are shown and the footer is
		// gone.
		AppDriver.waitFor("the second page", () -> rows.getAdapter().getCount() == 11);
		// Position 1 is a series from the first page.
		tap(R.id.lvSearchRst, 10, 1);
		assertEquals("世界近代史|世界近代史 第1讲|世界近代史 第2讲", episodes());
	}
}
