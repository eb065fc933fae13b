/*
 * Runs the audio series player activity against the test server. Every MediaPlayer created is kept
 * as its shadow in creation order, so players.get(n - 1) is the n-th one. Episodes last 20 s, the
 * grid loads episodes in pages of 20 (plus 5 on the third page), and playing checks which episode
 * a player holds by its data source. pass moves the main looper clock by whole seconds to advance
 * playback and the time label.
 */
package com.elnoren.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvoro.xajd.AppDriver;
import com.elnoren.video.R;
import com.elnoren.video.document.AudioChannelInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The audio series player, started as its explicit intent starts it, with its service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * Filled by the create listener set in server; each test gets a new list.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		// Each MediaPlayer the app creates adds its shadow here, so the count is the number of
		// players made.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
	}

	private static ActivityController<AudioPlayerActivity2> start() {
		// setup takes the activity through create, start and resume, with the series title and id
		// a01 in the intent.
		return Robolectric.buildActivity(AudioPlayerActivity2.class, new Intent(RuntimeEnvironment.getApplication(),
				AudioPlayerActivity2.class).putExtra("audioInfo", new AudioChannelInfo("评书三国演义", "a01"))).setup();
	}

	/** Waits for the n-th player (1-based) to play episode e of the series. */
	private void playing(int n, int e) {
		// Needs exactly n players, so an extra player would keep the wait from being met; n = 2
		// and e = 40 expect the second player on a01-40.wav.
		AppDriver.waitFor("player " + n, () -> players.size() == n && players.get(n - 1).getState() == State.STARTED);
		assertEquals(DataSource.toDataSource("http://m.reader-service.example/media/a01-" + e + ".wav"),
				players.get(n - 1).getDataSource());
	}

	private static void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String time(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_current_time)).getText().toString();
	}

	/** A drag of the seek bar's thumb to ms. */
	private static void seek(Activity screen, int ms) {
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar_play);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Start, set and stop mirror a drag, so the listener sees the drag end at ms.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		listener.onStopTrackingTouch(bar);
	}

	/** A tap on the grid's button of item i. */
	private static void tap(GridView grid, int i) {
		// Clicks the episode button inside the item view the adapter gives for i.
		grid.getAdapter().getView(i, null, grid).findViewById(R.id.btnNum).performClick();
	}

	@Test
	public void anEpisodePlaysPausesSeeksAndGoesOnToTheNext() {
		Activity screen = start().get();
		playing(1, 1);
		GridView grid = (GridView) screen.findViewById(R.id.gvContent);
		assertEquals("评书三国演义", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
		// Item 19 is episode 20, so items count episodes from 1.
		assertEquals("第20集", ((TextView) grid.getAdapter().getView(19, null, grid).findViewById(R.id.btnNum)).getText().toString());
		pass(3);
		// Three seconds of clock give 00:03 of the 20 s episode.
		assertEquals("00:03/00:20", time(screen));

		screen.findViewById(R.id.ibtn_play).performClick();
		AppDriver.waitFor("the pause", () -> players.get(0).getState() == State.PAUSED);
		pass(3);
		// While paused, the clock moves but the time stays at 00:03.
		assertEquals("00:03/00:20", time(screen));
		screen.findViewById(R.id.ibtn_play).performClick();
		AppDriver.waitFor("the play", () -> players.get(0).getState() == State.STARTED);
		seek(screen, 15000);
		pass(1);
		// Seeking to 15000 ms, then one more second, shows 00:16.
		assertEquals("00:16/00:20", time(screen));

		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and the idle state resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppDriver.waitFor("the pause for the call", () -> players.get(0).getState() == State.PAUSED);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppDriver.waitFor("the play after the call", () -> players.get(0).getState() == State.STARTED);

		// Five more seconds pass 00:20, so episode 2 starts on a second player.
		pass(5);
		playing(2, 2);
		pass(2);
		// the next episode plays from its start (how long the wait for it took varies)
		assertTrue(time(screen), time(screen).matches("00:0[23]/00:20"));
	}

	@Test
	public void theNextPageLoadsAtTheEndAndASecondStartResumesThere() {
		ActivityController<AudioPlayerActivity2> first = start();
		playing(1, 1);
		GridView grid = (GridView) first.get().findViewById(R.id.gvContent);
		// The grid shows 40 items once a second page of 20 has loaded.
		AppDriver.waitFor("two pages", () -> grid.getCount() == 40);
		// Item 39 is episode 40, the last one loaded.
		tap(grid, 39);
		playing(2, 40);
		// Seeking to 19 s and passing 2 s ends episode 40; episode 41 plays and the next page adds
		// 5 items, making 45.
		seek(first.get(), 19000);
		pass(2);
		playing(3, 41);
		assertEquals(45, grid.getCount());
		tap(grid, 29);
		playing(4, 30);
		// Episode 30 is left at 5 s plus 1 s of play, paused, then the activity is destroyed,
		// which ends its player.
		seek(first.get(), 5000);
		pass(1);
		first.get().findViewById(R.id.ibtn_play).performClick();
		AppDriver.waitFor("the pause", () -> players.get(3).getState() == State.PAUSED);
		first.pause().stop().destroy();
		assertEquals(State.END, players.get(3).getState());

		ActivityController<AudioPlayerActivity2> second = start();
		playing(5, 30);
		// The second start resumes episode 30 near 6000 ms, within 100 ms.
		assertEquals(6000, players.get(4).getCurrentPositionRaw(), 100);
		GridView again = (GridView) second.get().findViewById(R.id.gvContent);
		// Only pages 2 and 3 are loaded now, episodes 21 to 45, which makes 25 items.
		AppDriver.waitFor("pages 2 and 3", () -> again.getCount() == 25);
		again.setSelection(24);
		pass(1);
		long t = SystemClock.uptimeMillis();
		// A downward drag from y 50 to 92 over 112 ms, 6 px per move, timed by (y - 50) * 8 / 3 (y
		// 56 at 16 ms, y 86 at 96 ms), loads page 1 in front, giving 45 items.
		again.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 56; y <= 86; y += 6)
			again.dispatchTouchEvent(MotionEvent.obtain(t, t + (y - 50) * 8 / 3, MotionEvent.ACTION_MOVE, 100, y, 0));
		again.dispatchTouchEvent(MotionEvent.obtain(t, t + 112, MotionEvent.ACTION_UP, 100, 92, 0));
		AppDriver.waitFor("the previous page", () -> again.getCount() == 45);
		// With page 1 back, item 31 is episode 32, which starts from its beginning rather than
		// from a kept position.
		tap(again, 31);
		playing(6, 32);
		assertTrue(players.get(5).getCurrentPositionRaw() < 1000);
	}

	@Test
	public void anEpisodeThatCannotPlayIsTriedOnceMoreOnly() {
		// Makes setting episode 1's source throw an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://m.reader-service.example/media/a01-1.wav"),
				new IOException("no such file"));
		start();
		// The failed episode gets a second player, then a second of real time must pass with no
		// third.
		AppDriver.waitFor("the second try", () -> players.size() >= 2);
		long end = System.currentTimeMillis() + 1000;
		AppDriver.waitFor("a second", () -> players.size() > 2 || System.currentTimeMillis() > end);
		assertEquals(2, players.size());
	}

	@Test
	public void leavingTheScreenWhileItPlaysPostsItsNotification() {
		ActivityController<AudioPlayerActivity2> first = start();
		playing(1, 1);
		tap((GridView) first.get().findViewById(R.id.gvContent), 2);
		playing(2, 3);
		// Stopping the activity leaves episode 3 playing and posts a notification under the play
		// icon's id, with the title and episode as its ticker.
		first.pause().stop();
		NotificationManager notices = (NotificationManager) first.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notices).getNotification(R.drawable.video_view_play);
		assertEquals("评书三国演义 第3集", notice.tickerText.toString());
		pass(2);
		assertEquals(State.STARTED, players.get(1).getState());

		Intent back = shadowOf(notice.contentIntent).getSavedIntent();
		// The notification's intent rebuilds the screen, which takes up the running player: no new
		// player is made, it is still playing, and the play button is enabled.
		Activity again = Robolectric.buildActivity(AudioPlayerActivity2.class, back).setup().get();
		assertEquals(2, players.size());
		assertEquals(State.STARTED, players.get(1).getState());
		assertTrue(again.findViewById(R.id.ibtn_play).isEnabled());
		// Pausing from the rebuilt screen removes the notification.
		again.findViewById(R.id.ibtn_play).performClick();
		AppDriver.waitFor("the pause", () -> players.get(1).getState() == State.PAUSED);
		assertEquals(null, shadowOf(notices).getNotification(R.drawable.video_view_play));
	}
}
