/*
 * Plays one episode in a SurfaceView through MyAsyncVideoPlayer and keeps the controls in step
 * with the player's callbacks. onCreate reads the episode, disables the controls and fetches the
 * series list on a worker thread; playback starts only in surfaceCreated, once the surface exists.
 * onPrepared enables the seek bar and play button, onPlayProgress and onBufferingUpdate move the
 * bar, and tapping an episode button stops the player and starts that episode. The player is
 * paused in onPause and stopped in onDestroy.
 */
package com.belvoro.capitallib.video;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoro.capitallib.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.parser.XmlParserFactory;
import com.elnoren.video.util.MyAsyncVideoPlayer;

import java.util.ArrayList;

/**
 * Plays one episode of a video series (extras "playListBean", the episode, and "position", its
 * index in the series) on the SurfaceView once the surface exists. Shows play/pause, a seek bar,
 * the time, a button for each episode of the series and a dialog with the episode's details.
 */
public class SsvideoPlayerActivity extends Activity implements MyAsyncVideoPlayer.PlayerListener,
		SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/** The episodes of a series, as SearchVideoItemActivity lists them. */
	private static final String SERIES_URL = "http://www.video-portal.example/iphone/getdata.aspx?action=search&page=0&count=214748364&sid=%s";

	private SurfaceView svVideo;
	private ProgressBar pbWait;
	private LinearLayout llEpisodes;
	private TextView tvTime;
	private SeekBar sbProcess;
	private ImageButton ibPlayPause;
	private TextView tvVideoName;

	private MyAsyncVideoPlayer player;
	private SSVideoPlayListBean current;
	/**
	 * Empty until the series list arrives; the episode buttons index into it, so playEpisode can
	 * only run after showEpisodes has filled it.
	 */
	private ArrayList<SSVideoPlayListBean> episodes = new ArrayList<SSVideoPlayListBean>();
	/**
	 * Index within episodes of the episode playing; markEpisodes highlights the button at this
	 * index.
	 */
	private int position;
	/**
	 * Stops playback from restarting each time the surface is recreated, for example when the
	 * activity comes back to the front.
	 */
	private boolean started = false;
	/**
	 * Formatted length shown after the slash in the time label; it stays 00:00 until onPrepared.
	 */
	private String totalTime = "00:00";
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * loading thread run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssvideo_player);
		svVideo = (SurfaceView) findViewById(R.id.video_sv_show_video);
		pbWait = (ProgressBar) findViewById(R.id.video_pb_wait);
		llEpisodes = (LinearLayout) findViewById(R.id.video_linearLayout_episode_buttons);
		tvTime = (TextView) findViewById(R.id.video_tv_time);
		sbProcess = (SeekBar) findViewById(R.id.video_sb_process_play);
		ibPlayPause = (ImageButton) findViewById(R.id.video_ib_play_pause);
		tvVideoName = (TextView) findViewById(R.id.video_tv_video_name);

		// Without the playListBean extra, current is null and the next line throws.
		current = (SSVideoPlayListBean) getIntent().getSerializableExtra("playListBean");
		position = getIntent().getIntExtra("position", 0);
		tvVideoName.setText(current.getStrVideoFileName());

		player = new MyAsyncVideoPlayer(this);
		player.setMediaType(MyAsyncVideoPlayer.MEDIA_TYPE_VIDEO);
		player.setPlayerListener(this);
		// Playback waits for surfaceCreated instead of starting here, because the player needs a
		// holder to draw into.
		svVideo.getHolder().addCallback(this);
		ibPlayPause.setOnClickListener(this);
		findViewById(R.id.video_ib_video_detail_info).setOnClickListener(this);
		sbProcess.setOnSeekBarChangeListener(this);
		resetViews();
		loadEpisodes(String.format(SERIES_URL, current.getStrSeriesId()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (player.isPlaying()) {
			player.pause();
			ibPlayPause.setImageResource(R.drawable.video_view_play);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stop();
	}

	private void resetViews() {
		totalTime = "00:00";
		tvTime.setText("00:00/00:00");
		sbProcess.setProgress(0);
		sbProcess.setEnabled(false);
		ibPlayPause.setImageResource(R.drawable.video_view_play);
		ibPlayPause.setEnabled(false);
		pbWait.setVisibility(View.VISIBLE);
	}

	/** Plays the episode: its local file when it has one, else its remote URL. */
	private void play(SSVideoPlayListBean bean) {
		// A non-null local path is used even when it is empty; only a null path falls back to the
		// remote URL.
		String path = bean.getStrVideoLocalPath() != null ? bean.getStrVideoLocalPath() : bean.getStrVideoRemoteUrl();
		player.start(this, path, false, AudioManager.STREAM_MUSIC);
	}

	private void playEpisode(int index) {
		position = index;
		current = episodes.get(index);
		tvVideoName.setText(current.getStrVideoFileName());
		// Order matters here: position is set before markEpisodes so the new button is
		// highlighted, and the old stream is stopped before the new one starts.
		markEpisodes();
		resetViews();
		player.stop();
		play(current);
	}

	private void loadEpisodes(final String url) {
		new Thread() {
			public void run() {
				XmlParserFactory xmlParser = new XmlParserFactory();
				xmlParser.getRequestFile(url);
				// A response code of 0 counts as success. On any other code nothing is posted, so
				// no buttons appear and only the episode from the intent can play.
				final ArrayList<SSVideoPlayListBean> list = xmlParser.getResponse() == 0 ? xmlParser
						.parseCategoryVideoItemXML() : null;
				if (list != null) {
					handler.post(new Runnable() {
						public void run() {
							showEpisodes(list);
						}
					});
				}
			}
		}.start();
	}

	private void showEpisodes(ArrayList<SSVideoPlayListBean> list) {
		episodes = list;
		llEpisodes.removeAllViews();
		for (int i = 0; i < episodes.size(); i++) {
			// Copied into a final local so that each button's listener keeps its own index.
			final int index = i;
			Button button = new Button(this);
			button.setText(String.format("第%s集", episodes.get(i).getStrVideoName()));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playEpisode(index);
				}
			});
			llEpisodes.addView(button);
		}
		markEpisodes();
	}

	private void markEpisodes() {
		for (int i = 0; i < llEpisodes.getChildCount(); i++) {
			llEpisodes.getChildAt(i).setBackgroundResource(
					i == position ? R.drawable.video_view_episode_selected : R.drawable.video_view_episode_default);
		}
	}

	private void showDetailDialog() {
		Dialog dialog = new Dialog(this);
		dialog.setTitle("视频详情");
		dialog.setContentView(R.layout.detail_info_dialog);
		((TextView) dialog.findViewById(R.id.dialog_detail_title)).setText(current.getStrVideoFileName());
		((TextView) dialog.findViewById(R.id.dialog_detail_subject)).setText("专题：" + current.getStrSubject());
		((TextView) dialog.findViewById(R.id.dialog_detail_score)).setText("评分：" + current.getStrScore());
		((TextView) dialog.findViewById(R.id.dialog_detail_score_count)).setText("评分人数：" + current.getStrScoreCount());
		((TextView) dialog.findViewById(R.id.dialog_detail_speaker)).setText("主讲人：" + current.getStrSpeaker());
		((TextView) dialog.findViewById(R.id.dialog_detail_abstract)).setText(current.getStrAbstract());
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/** Milliseconds as mm:ss, minutes not capped at 60. */
	private String int2TimeStr(int ms) {
		// 125000 ms gives 02:05, since 125000 / 60000 = 2 minutes and the remaining 5000 ms are 5
		// seconds.
		return String.format("%02d:%02d", ms / 60000, (ms % 60000) / 1000);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.video_ib_play_pause) {
			if (player.isPlaying()) {
				player.pause();
				ibPlayPause.setImageResource(R.drawable.video_view_play);
			} else {
				player.play();
				ibPlayPause.setImageResource(R.drawable.video_view_pause);
			}
		} else if (v.getId() == R.id.video_ib_video_detail_info) {
			showDetailDialog();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is handed over on every creation so that a recreated surface shows the video
		// again; surfaceDestroyed clears it.
		player.setSurfaceHolder(holder);
		if (!started) {
			started = true;
			play(current);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		player.setSurfaceHolder(null);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for onPlayProgress updates, so the label follows both playback
		// and seeking.
		tvTime.setText(int2TimeStr(progress) + "/" + totalTime);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		player.setSeeking(true);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// onPrepared sets the bar's maximum to the video length, so the bar counts milliseconds
		// and its progress goes straight to seekTo.
		player.seekTo(seekBar.getProgress());
	}

	public void onPrepared() {
		int length = player.getVideoLength();
		totalTime = int2TimeStr(length);
		// resetViews disabled the bar, and enabling it only here keeps the user from seeking
		// before the length is known.
		sbProcess.setMax(length);
		sbProcess.setEnabled(true);
		ibPlayPause.setEnabled(true);
		ibPlayPause.setImageResource(R.drawable.video_view_pause);
		pbWait.setVisibility(View.GONE);
	}

	public void onPlayProgress(int progress) {
		sbProcess.setProgress(progress);
	}

	public void onBufferingUpdate(int percent) {
		// Buffered share of the bar: with a maximum of 60000 and 50 percent, the secondary
		// progress is 30000.
		sbProcess.setSecondaryProgress(sbProcess.getMax() * percent / 100);
	}

	/** At the end of the episode the player waits paused; play starts it again. */
	public void onCompletion() {
		player.pause();
		ibPlayPause.setImageResource(R.drawable.video_view_play);
	}

	public void onError() {
		// Only the spinner is hidden; the play button and the seek bar keep their current state.
		pbWait.setVisibility(View.GONE);
		Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show();
	}
}
