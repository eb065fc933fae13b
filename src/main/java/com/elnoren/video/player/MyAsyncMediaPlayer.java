/*
 * Wraps an Android MediaPlayer so that start, play, pause and stop requests from the caller are
 * queued as Command objects and run in order on a background PlayThread, which exits when the
 * queue drains and is recreated by the next request. The mCmdQueue monitor guards the queue,
 * mThread and mState, and mState records the last requested command rather than what the player
 * has reached. MediaPlayer callbacks become PlayerHandler messages, so PlayerListener methods run
 * on the thread that built this object. A ProgressRunnable posts the playback position every 100
 * ms once the player is prepared.
 */
package com.elnoren.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elnoren.video.util.L;

import java.util.LinkedList;

public class MyAsyncMediaPlayer implements  
										MediaPlayer.OnBufferingUpdateListener,
										MediaPlayer.OnCompletionListener, 
										MediaPlayer.OnErrorListener,
										MediaPlayer.OnInfoListener, 
										MediaPlayer.OnPreparedListener,
										MediaPlayer.OnSeekCompleteListener {
	private static final String mTag = MyAsyncMediaPlayer.class.getSimpleName();
	/**
	 * Command codes; mState also holds one of them and starts at STOP.
	 */
	private static final int START     = 1;
	private static final int PLAY      = 2;
	private static final int PAUSE     = 3;
	private static final int STOP      = 4;
	private static final int SEEK      = 5;
	
	/**
	 * One queued request; only START fills path and stream, and position is read only for SEEK.
	 */
	private static final class Command {
		int code;
		Context context;
		String path;
		int position;
		boolean looping;
		int stream;

		@Override
		public String toString() {
			return "{ code=" + code + " looping=" + looping 
						     + " stream=" + stream + " path=" + path + " }";
		}
	}

	private MediaPlayer mPlayer;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWakeWifiLock;
	
	private PlayerHandler mHandler;
	private PlayerListener playerListener;
	
	/**
	 * Pending commands, consumed from the head by PlayThread; its monitor is also the lock for
	 * mThread and mState.
	 */
	private final LinkedList<Command> mCmdQueue = new LinkedList<Command>();
	/**
	 * Non-null while a worker is draining the queue; the worker itself clears it under the queue
	 * lock.
	 */
	private PlayThread mThread;
	private SurfaceHolder holder;
	
	private int videoLength;
	private int videoHeight;
	private int videoWidth;
	/**
	 * Last requested state, set by the public methods when they queue a command, so it can run
	 * ahead of the player.
	 */
	private int mState = STOP;
	private boolean seeking = false;
	
	/**
	 * Takes commands one at a time, holding the lock only to remove each one, so slow player calls
	 * such as prepare do not block callers of start or pause.
	 */
	class PlayThread extends Thread {
		@Override
		public void run() {
			while (true) {
				Log.i(mTag, "playThread running mCmdQueue.size = " + mCmdQueue.size());
				Command cmd = null;
				synchronized (mCmdQueue) {
					if (!mCmdQueue.isEmpty()) {
						cmd = mCmdQueue.removeFirst();
					}
				}
				if (cmd == null) {
					return;
				}
				Log.i(mTag, "playThread running cmd.code " + cmd.code);
				switch (cmd.code) {
				case START:
					startVideo(cmd);
					break;

				case PLAY:
					if (mPlayer != null) {
						mPlayer.start();
						// Keeps the screen on only when a display surface is attached.
						mPlayer.setScreenOnWhilePlaying(holder != null);
						acquireWakeLock();
					}
					break;

				case PAUSE:
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.setScreenOnWhilePlaying(false);
						mPlayer.pause();
						releaseWakeLock();
					}
					break;

				case STOP:
					releaseProgressTimer();
					if (mPlayer != null) {
						mPlayer.setScreenOnWhilePlaying(false);

						// Listeners are removed before release so no later callback from this
						// player reaches the handler.
						mPlayer.setOnBufferingUpdateListener(null);
						mPlayer.setOnCompletionListener(null);
						mPlayer.setOnErrorListener(null);
						mPlayer.setOnPreparedListener(null);
						mPlayer.setOnSeekCompleteListener(null);

						mPlayer.release();
						releaseWakeLock();
						mPlayer = null;
					}
					break;

				case SEEK:
					if (mPlayer != null) {
						mPlayer.seekTo(cmd.position);
					}

				default:
					break;
				}

				// The emptiness check and clearing mThread share the lock that enqueueLocked uses,
				// so a command added after this point finds mThread null and starts a new worker.
				synchronized (mCmdQueue) {
					if (mCmdQueue.size() == 0) {
						mThread = null;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reads the playback position and reposts itself every 100 ms until setStoped is called; each
	 * run sends one PROGRESS message, with 0 when there is no player or the read throws.
	 */
	private final class ProgressRunnable implements Runnable{
		
		/**
		 * Set by releaseProgressTimer; once true, the next run posts nothing and the chain ends.
		 */
		private boolean stoped = false;
		
		@Override
		public void run() {
			int progress = 0;
			if (mPlayer != null) {
					try {
						progress = mPlayer.getCurrentPosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			if (!stoped && mHandler != null) {
				Message msg = mHandler.obtainMessage(
						PlayerHandler.PROGRESS, 
						progress, 0);
				msg.sendToTarget();
				mHandler.postDelayed(this, 100);
			}
		}
		
		public void setStoped() {
			this.stoped = true;
		}
	}
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that runs the outer
	 * constructor, so listener calls happen on that thread.
	 */
	class PlayerHandler extends Handler {
		public static final int ERROR = 1;
		public static final int COMPLETION = 2;
		public static final int BUFFER_UPDATE = 3;
		public static final int PROGRESS = 4;
		public static final int PREPARED = 5;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				if (playerListener != null) {
					playerListener.onError();
				}
				break;
			case COMPLETION:
				if (playerListener != null) {
					playerListener.onCompletion();
				}
				break;
			case BUFFER_UPDATE:
				if (playerListener != null) {
					int percent = msg.arg1;
					playerListener.onBufferingUpdate(percent);
				}
				break;
			case PROGRESS:
				if (playerListener != null) {
					int progress = msg.arg1;
					playerListener.onPlayProgress(progress);
					// Drops any PROGRESS messages still queued after this one, so the listener
					// does not process a backlog of older positions.
					removeMessages(PROGRESS);
				}
				break;
			case PREPARED:
				if (playerListener != null) {
					playerListener.onPrepared();
				}
				break;
			}
		}
	}
	
	public MyAsyncMediaPlayer(Context context) {
		mHandler = new PlayerHandler();
	}

	private void startVideo(Command cmd) {
		Log.i(mTag, "startVideo");
		// The new player is built and wired before the old one is released, so a START replaces
		// any current playback.
		MediaPlayer player = new MediaPlayer();
		player.setDisplay(holder);
		player.setScreenOnWhilePlaying(holder != null);
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setAudioStreamType(cmd.stream);

		try {
			if (mPlayer != null) {
				mPlayer.release();
			}
			
			mPlayer = player;
			player.setDataSource(cmd.path);
			// prepare blocks this worker thread until the source is ready, which is why START runs
			// off the caller thread.
			player.prepare();
			player.start();
			
			synchronized (mCmdQueue) {
				// Promotes to PLAY only if no pause or stop was requested while preparing; for
				// example, start followed by pause leaves mState at PAUSE here.
				if (mState == START) {
					mState = PLAY;
				}
			}
			acquireWakeLock();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure in setDataSource, prepare or start is reported like a player error, so the
			// listener gets onError.
			onError(player, -1, -1);
		}
	}
	
	public void start(Context context, String path, boolean looping, int stream) {
		Log.i(mTag, "start-----------------");
		Command cmd = new Command();
		cmd.code = START;
		cmd.context = context;
		cmd.path = path;
		cmd.looping = looping;
		cmd.stream = stream;
		synchronized (mCmdQueue) {
			enqueueLocked(cmd);
			// mState becomes START at once, before the player exists.
			mState = START;
		}
	}
	
	public void play() {
		Log.i(mTag, "play------------------");
		Command cmd = new Command();
		cmd.code = PLAY;
		synchronized (mCmdQueue) {
			enqueueLocked(cmd);
			mState = PLAY;
		}
	}

	public void pause() {
		Log.i(mTag, "pause-----------------");
		Command cmd = new Command();
		cmd.code = PAUSE;
		synchronized (mCmdQueue) {
			enqueueLocked(cmd);
			mState = PAUSE;
		}
	}
	
	public void stop() {
		Log.i(mTag, "stop");
		synchronized (mCmdQueue) {
			// The initial state is STOP, so a stop before any start queues nothing, and repeated
			// stops queue only one command.
			if (mState != MyAsyncMediaPlayer.STOP) {
				Command cmd = new Command();
				cmd.code = STOP;
				enqueueLocked(cmd);
				mState = STOP;
			}
		}
	}
	
	/**
	 * Seeks go straight to the current player on the caller thread instead of through the queue.
	 */
	public void seekTo(int progress) {
		Log.i(mTag, "seekTo------------------");
		if (mPlayer != null) {
			try {
				mPlayer.seekTo(progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 正在执行播放进度条的Runnable */
	private ProgressRunnable progressRunnable;
	
	private void setProgressTimer(int delayMillis) {
		// Ends any previous chain on its next run, so only the new runnable keeps reposting.
		releaseProgressTimer();
		L.i(mTag, "setProgressTimer");
		progressRunnable = new ProgressRunnable();
		if (delayMillis > 0) {
			mHandler.postDelayed(progressRunnable, delayMillis);
		} else {
			mHandler.post(progressRunnable);
		}
	}
	
	private void releaseProgressTimer() {
		L.i(mTag, "releaseProgressTimer");
		if (progressRunnable != null) {
			progressRunnable.setStoped();
		}
	}
	
	public void setSurfaceHolder(SurfaceHolder holder) {
		this.holder = holder;
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
			mPlayer.setScreenOnWhilePlaying(holder != null);
		}
	}

	public PlayerListener getPlayerListener() {
		return playerListener;
	}

	public void setPlayerListener(PlayerListener playerListener) {
		this.playerListener = playerListener;
	}

	/**
	 * The caller must hold the mCmdQueue lock. A command whose code matches the tail is dropped:
	 * pause then pause queues one PAUSE, and a second start while a START is still queued keeps
	 * the first path. A worker is started when none is running.
	 */
	private void enqueueLocked(Command cmd) {
		if (!mCmdQueue.isEmpty()) {
			Command last = mCmdQueue.getLast();
			// 与队尾命令相同的命令直接丢弃
			if (cmd.code == last.code) {
				return;
			}
		}
		mCmdQueue.add(cmd);
		if (mThread == null) {
			mThread = new PlayThread();
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
		}
	}

	public void setUsesWakeLock(Context context) {
		// Must be called once, before any command is queued; otherwise this check throws. Creates
		// a bright-screen wake lock and a full Wi-Fi lock, which start and play acquire and pause
		// and stop release.
		if (mWakeLock != null || mThread != null) {
			throw new RuntimeException("assertion failed mWakeLock="
					+ mWakeLock + " mThread=" + mThread);
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, mTag);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWakeWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, mTag);
	}

	private void acquireWakeLock() {
		// Wake locks are reference counted by default, so the isHeld checks keep a PLAY after
		// START from stacking an acquisition that one release would not undo.
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		if (mWakeWifiLock != null && !mWakeWifiLock.isHeld()) {
			mWakeWifiLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mWakeWifiLock != null && mWakeWifiLock.isHeld()) {
			mWakeWifiLock.release();
		}
	}
	
	/**
	 * 准备完毕
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(mTag, "onPrepared");
		try {
			videoHeight = mp.getVideoHeight();
			videoWidth  = mp.getVideoWidth();
			videoLength = mp.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.sendEmptyMessage(PlayerHandler.PREPARED);
		// Progress reporting begins right after the listener is told the player is prepared.
		setProgressTimer(0);
	}

	/**
	 * 发生错误
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(mTag, "onError what=" + what + " , extra=" + extra);
		mHandler.sendEmptyMessage(PlayerHandler.ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 *　播放完毕
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(mTag, "onCompletion");
		mHandler.sendEmptyMessage(PlayerHandler.COMPLETION);
	}

	/**
	 * 缓冲进度更新
	 * @param percent 缓冲百分比
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Message msg = mHandler.obtainMessage(PlayerHandler.BUFFER_UPDATE, percent, 0);
		msg.sendToTarget();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(mTag, "onInfo what=" + what + ", extra=" + extra);
		return true;
	}

	/**
	 * @return the videoLength
	 */
	public int getVideoLength() {
		return videoLength;
	}

	/**
	 * Reflects the last requested command, not whether MediaPlayer is actually playing.
	 */
	public boolean isPlaying() {
		return mState == PLAY;
	}

	public boolean isPaused() {
		return mState == PAUSE;
	}

	/**
	 * @return the videoHeight
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * @return the videoWidth
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	public boolean isSeeking() {
		return seeking;
	}

	/**
	 * 设置是否正在拖动进度条
	 */
	public void setSeeking(boolean seeking) {
		L.i(mTag, "setSeeking---------" + seeking);
		this.seeking = seeking;
		// While the user drags, progress updates stop; when seeking ends, they resume after a 1000
		// ms delay.
		if (seeking) {
			releaseProgressTimer();
		} else {
			setProgressTimer(1000);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		L.i(mTag, "onSeekComplete--------------");
		// A finished seek ends the seeking state and restarts the progress timer.
		setSeeking(false);
	}
	
	/**
	 * Called on the handler thread; onPlayProgress receives the position in milliseconds and
	 * onBufferingUpdate a percentage.
	 */
	public interface PlayerListener {
		void onError();
		void onPrepared();
		void onCompletion();
		void onPlayProgress(int progress);
		void onBufferingUpdate(int percent);
	}
}
