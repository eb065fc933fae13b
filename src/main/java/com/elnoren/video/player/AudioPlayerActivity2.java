/*
 * An activity plays one audio series through a bound MediaPlayerService and shows its episodes in
 * a grid. onStart starts and binds the service. onServiceConnected registers this activity as the
 * listener and either gives the service a new JSON playlist loader for the intent's series id or
 * reattaches to the series already loaded, then builds the grid. The service's callbacks update
 * the seek bar, time text, play button and wait spinners, while scrolling asks the binder for the
 * next or previous page. Most handlers call mBinder directly, so they depend on the connection
 * having been made first.
 */
package com.elnoren.video.player;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.util.MyGestureListener;
import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.document.AudioChannelInfo;

import java.util.List;

public class AudioPlayerActivity2 extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
		ServiceConnection, MediaPlayerService.PlayerActionListener, MediaPlayerService.PlayListChangedListener {
	
	private ImageButton ibtnStart;
	private TextView tvTime;
	private SeekBar seekBar;
	private GridView gvContent;
	private ProgressBar pbWait;
	private RelativeLayout rlWaitNext;
	private RelativeLayout rlWaitPrevious;
	private String audioCurrentTime;
	private String audioTotalTime;
	private AudioPlayerAdapter adapter;
	private List<SSVideoPlayListBean> dataList;
	private AudioChannelInfo audioInfo;
	private TextView tvTitle;
	/**
	 * First visible grid position, saved when scrolling stops and used to restore the position
	 * after a previous page is inserted.
	 */
	private int index;
	private String dxid;
	private MediaPlayerService.MediaPlayerBinder mBinder;
	private GestureDetector gestureDetector;
	/**
	 * Set by the gesture listener on a downward swipe and cleared once a previous-page load
	 * starts, so one swipe triggers at most one load.
	 */
	private boolean isTurnDown = false;
	/**
	 * Pixel offset of the first visible child at the last idle scroll; negative when that row is
	 * partly scrolled off.
	 */
	private int top;
	private JsonAudioPlayListLoader jsonAudioLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_play);

		initView();
		// With no extra, dxid stays null, and onServiceConnected then treats the service's series
		// as a different one.
		audioInfo = (AudioChannelInfo) getIntent().getSerializableExtra("audioInfo");
		if (audioInfo != null) {
			tvTitle.setText(audioInfo.getName());
			dxid = audioInfo.getDxid();
			Log.i("wsg", "dxid = " + dxid);
		}
		ibtnStart.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		resetViews();

		// The loader is only handed to the service when the connected service holds a different
		// series.
		jsonAudioLoader = new JsonAudioPlayListLoader(dxid);

		setGestureDetector();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent bindIntent = new Intent(this, MediaPlayerService.class);
		// The service is started before binding because bindService with flags 0 does not create
		// it, and a started service can outlive this activity.
		startService(bindIntent);
		bindService(bindIntent, this, 0);
	}

	@Override
	protected void onStop() {
		if (mBinder != null) {
			// Nothing is playing, so the service is stopped outright; otherwise it keeps playing
			// behind a notification after unbinding.
			if (!mBinder.isPlaying()) { // 不是播放状态
				stopPlayer();
				unbindService(this);
				
				Intent bindIntent = new Intent(this, MediaPlayerService.class);
				stopService(bindIntent);
			} else {
				mBinder.showNotification();
				unbindService(this);
			}
		}
		super.onStop();
	}

	public void initGridView() {
		// Needs a connected binder; the adapter shows whatever list the binder returns.
		dataList = mBinder.getPlayList();
		adapter = new AudioPlayerAdapter(this, dataList);
		adapter.setBtnClickListener(new AudioPlayerAdapter.BtnClickListener() {
			
			@Override
			public void btnClick(int position) {
				// A tapped episode resets the controls and stops the current track before the
				// service starts the new position.
				resetViews();
				stopPlayer();
				mBinder.start(position);
			}
		});
		gvContent.setAdapter(adapter);
		gvContent.setOnScrollListener(this);
	}

	private void setGestureDetector() {
		gestureDetector = new GestureDetector(this, new MyGestureListener(this) {
			@Override
			public void onTurnDown() {
				isTurnDown = true;
			}
		});

		gvContent.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false lets the grid still handle the touch and scroll, so the detector
				// only watches for the swipe.
				return false;
			}
		});
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		gvContent = (GridView) findViewById(R.id.gvContent);
		// A colour of 0 is fully transparent, so the grid shows no selection highlight.
		gvContent.setSelector(new ColorDrawable(0));
		ibtnStart = (ImageButton) findViewById(R.id.ibtn_play);
		tvTime = (TextView) findViewById(R.id.tv_current_time);
		seekBar = (SeekBar) findViewById(R.id.seekbar_play);
		pbWait = (ProgressBar) findViewById(R.id.audio_pb_wait);
		rlWaitNext = (RelativeLayout) findViewById(R.id.rlWaitNext);
		rlWaitPrevious = (RelativeLayout) findViewById(R.id.rlWaitPrevious);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private void resetViews() {
		// "00:00" marks the total as unknown, which setPlayTimeText checks before it updates the
		// label.
		audioTotalTime = "00:00";
		tvTime.setText("00:00/00:00");
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		ibtnStart.setBackgroundResource(R.drawable.audio_start);
		ibtnStart.setEnabled(false);
		pbWait.setVisibility(View.VISIBLE);
	}

	/**
	 * Converts milliseconds to mm:ss, for example 125000 gives 2 minutes and 5 seconds, "02:05".
	 * Minutes are not wrapped into hours, so 3600000 gives "60:00".
	 */
	private String int2TimeStr(int l) {
		int min = l / 60000;
		int sec = (l % 60000) / 1000;
		return String.format("%02d:%02d", min, sec);
	}

	private void setPlayTimeText(int progress) {
		audioCurrentTime = int2TimeStr(progress);
		// Until onMediaSize sets a real total, the label keeps "00:00/00:00".
		if (audioCurrentTime != null && audioTotalTime != null && !audioTotalTime.equals("00:00")) {
			String time = new StringBuilder(audioCurrentTime).append("/").append(audioTotalTime).toString();
			tvTime.setText(time);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume mBinder is usually still null, because binding completes
		// asynchronously. Playback resumes only if the user had not paused it.
		if ((mBinder != null) && (!mBinder.isPaused())) {
			ibtnStart.setBackgroundResource(R.drawable.audio_pause);
			mBinder.play();
		}
	}

	private void stopPlayer() {
		mBinder.stop();
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * This runs both for user drags and for setProgress calls from onProgress, so the time
		 * label follows either source.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			setPlayTimeText(progress);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mBinder != null) {
				// Tells the service a drag is in progress. The seek itself happens on release,
				// using the bar's value in the same milliseconds that onMediaSize set as max.
				mBinder.setSeeking();
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mBinder != null) {
				mBinder.seekTo(seekBar.getProgress());
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ibtn_play:
			// The icon shows the action the next tap will take: the start image while paused, the
			// pause image while playing.
			if (mBinder.isPlaying()) {
				ibtnStart.setBackgroundResource(R.drawable.audio_start);

				mBinder.pause();
			} else {
				ibtnStart.setBackgroundResource(R.drawable.audio_pause);

				mBinder.play();
			}
			break;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The position is saved only when scrolling stops, so onLoadPreviousPage restores the last
		// resting position.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			index = gvContent.getFirstVisiblePosition();
			View v = gvContent.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			Log.i("wsg", "position = " + index + " , top== " + top);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last item is visible, for example when the first visible item is 12, 8 items are
		// visible and there are 20 in total. The isLoadingPlayList check keeps the repeated
		// onScroll calls from sending duplicate requests.
		if (totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
			if ((mBinder != null) && !mBinder.isLoadingPlayList() && mBinder.hasNextPage()) {
				rlWaitNext.setVisibility(View.VISIBLE);
				if (mBinder != null) {
					mBinder.loadPlayListNextPage();
				}
			}
		}
		if (totalItemCount > 0 && firstVisibleItem == 0) {
			// At the top, a previous page loads only after a downward swipe, not when the grid
			// merely rests at position 0.
			if ((mBinder != null) && !mBinder.isLoadingPlayList() && mBinder.hasPrePage() && isTurnDown) {
				isTurnDown = false;
				rlWaitPrevious.setVisibility(View.VISIBLE);
				if (mBinder != null) {
					mBinder.loadPlayListPrePage();
				}
			}
		}
	}

	public void onStarted(int epi) {
	}

	public void onPlayed() {
		ibtnStart.setBackgroundResource(R.drawable.audio_pause);
		pbWait.setVisibility(View.GONE);
	}

	public void onPaused() {
		ibtnStart.setBackgroundResource(R.drawable.audio_start);
	}

	public void onStoped() {
		resetViews();
	}

	public void onLoading() {
		pbWait.setVisibility(View.VISIBLE);
	}

	public void onProgress(int progress) {
		seekBar.setProgress(progress);
		setPlayTimeText(progress);
	}

	public void onCompleted() {
		resetViews();
	}

	public void onWindowChange(int videoWidth, int videoHeight) {
	}

	public void onNext() {
		gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
	}

	public void onPrevious() {
	}

	/**
	 * mediaLength is in milliseconds. It becomes both the seek bar's max and the total time text,
	 * and it enables the controls.
	 */
	public void onMediaSize(int mediaLength) {
		seekBar.setMax(mediaLength);
		String temp = int2TimeStr(mediaLength);
		if (temp != null) {
			audioTotalTime = temp;
		}
		pbWait.setVisibility(View.GONE);
		ibtnStart.setBackgroundResource(R.drawable.audio_pause);
		ibtnStart.setEnabled(true);
		seekBar.setEnabled(true);
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (MediaPlayerService.MediaPlayerBinder) service;
		if (mBinder != null) {
			mBinder.setPlayerActionListener(this);
			mBinder.setPlayListChangedListener(this);
			mBinder.setSurfaceHolder(null);
			mBinder.setNotificationProvider(new AudioNotificationProvider());
			// A missing id on either side, or ids that differ, means a new series. The player is
			// stopped only if the service already held one.
			if ((mBinder.getSeriesId() == null) || (dxid == null)
					|| !mBinder.getSeriesId().equals(dxid)) {//不是同一个ID的视频
				if(mBinder.getSeriesId()!=null){//非首次连接则停止播放
					mBinder.stop();
				}
				// The loader and series id must be set before resetPlayer and before initGridView
				// reads the playlist.
				mBinder.setPlayListLoader(jsonAudioLoader);
				mBinder.setSeriesId(dxid);
				mBinder.resetPlayer();
				resetViews();
			} else {
				if (mBinder.isPlaying()) {
					// Reconnecting to the series that is already playing restores the total length
					// and enables the controls without restarting playback.
					onMediaSize(mBinder.getMediaTotalLength());
					ibtnStart.setBackgroundResource(R.drawable.audio_pause);
				}
			}

			initGridView();
			adapter.setCurrentPlay(mBinder.getCurrentItem());
			adapter.notifyDataSetChanged();
			gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		if (mBinder != null) {
			mBinder.setPlayerActionListener(null);
			mBinder.setPlayListChangedListener(null);
		}
	}
 
	public void onPlayListDataChanged() {
	}

	public void onLoadPreviousPage() {
		rlWaitPrevious.setVisibility(View.GONE);
		adapter.setCurrentPlay(mBinder.getCurrentItem());
		adapter.notifyDataSetChanged();
		// Posted so that the selection is applied after the grid has laid out the refreshed data.
		// The offset assumes the inserted page holds NUM_PER_PAGE items, which keeps the
		// previously visible item in place. When the saved row was scrolled up 50 pixels or more,
		// the target moves two positions further.
		gvContent.post(new Runnable() {

			public void run() {
				if (top <= -50) {
					index = index + 2;
				}
				gvContent.setSelection(index + MediaPlayerService.NUM_PER_PAGE);
			}
		});
	}

	public void onLoadNextPage() {
		rlWaitNext.setVisibility(View.GONE);
		adapter.setCurrentPlay(mBinder.getCurrentItem());
		adapter.notifyDataSetChanged();
		// Scrolling to the current item is skipped while another page load is still running.
		if (!mBinder.isLoadingPlayList()) {
			gvContent.smoothScrollToPosition(mBinder.getCurrentItem());
		}
	}

	class AudioNotificationProvider implements MediaPlayerService.NotificationProvider {

		public Notification createNotification(Context context) {
			// The title combines the series name with the service's current episode number, in the
			// same episode format used by the grid.
			String title = new StringBuilder(String.valueOf(audioInfo.getName())).append(String.format(" 第%d集", mBinder.getCurrentEpisode()))
				.toString();
			Notification mNotifi = new Notification(R.drawable.audio_start, title, System.currentTimeMillis());
			Intent mIntent = new Intent(context, AudioPlayerActivity2.class);
			mIntent.putExtra("audioInfo", audioInfo);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// tapping the notification reopens this activity with the current audioInfo.
			PendingIntent mContentIntent = PendingIntent.getActivity(context, 0, mIntent,
			        PendingIntent.FLAG_UPDATE_CURRENT);
			PackageManager pm = getPackageManager();
			String appName = (String) getApplicationInfo().loadLabel(pm);
			mNotifi.setLatestEventInfo(context, appName, title, mContentIntent);

			return mNotifi;
		}

	}
}
