/*
 * Plays audio or video through a MediaPlayer that is driven by a worker thread. The public start,
 * play, pause and stop calls enqueue Command objects under the queue lock and record the requested
 * state. enqueueLocked starts a PlayThread whenever none is running; that thread runs the commands
 * in order and exits once the queue is empty. MediaPlayer callbacks become messages on
 * PlayerHandler, which forwards them to the PlayerListener on the handler's thread, while a
 * self-reposting ProgressRunnable reports the position every 100 ms after preparation. Optional
 * wake and Wi-Fi locks, created by setUsesWakeLock before any command, are held while playing.
 */
package com.elnoren.video.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.LinkedList;

/**
 * 利用 MediaPlayer 播放 Audio/Video 的辅助类，新建一个线程播放
 */
public class MyAsyncVideoPlayer implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        OnInfoListener, OnPreparedListener, OnSeekCompleteListener {

    public static final String TAG = MyAsyncVideoPlayer.class.getSimpleName();

    /**
     * Log tag used by most log lines; it has the same value as TAG.
     */
    private static final String mTag = MyAsyncVideoPlayer.class.getSimpleName();

    /**
     * Command codes, also used as values of mState; STOP doubles as the initial state, meaning
     * nothing is playing or requested.
     */
    private static final int START = 1;
    private static final int PLAY = 2;
    private static final int PAUSE = 3;
    private static final int STOP = 4;
    private static final int SEEK = 5;

    /**
     * Values for setMediaType; only MEDIA_TYPE_VIDEO keeps the screen on while playing.
     */
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    // default media type: video
    private int mediaType = MEDIA_TYPE_VIDEO;
    /**
     * Filled in by onPrepared from the prepared player and 0 until then; videoLength is the value
     * of getDuration, in milliseconds.
     */
    private int videoHeight;
    private int videoWidth;
    private int videoLength;

    private PlayerListener playerListener;
    /**
     * FIFO of pending commands; its monitor also guards mState and mThread on the enqueue and exit
     * paths.
     */
    private final LinkedList<Command> mCmdQueue = new LinkedList<Command>();
    private PlayerHandler mHandler;
    private MediaPlayer mPlayer;
    /**
     * Both stay null unless setUsesWakeLock runs, in which case acquireWakeLock and
     * releaseWakeLock skip them.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWakeWifiLock;

    // 播放器当前状态
    private int mState = STOP;

    // 拖动进度条，seeking
    private boolean seeking = false;

    /**
     * Display surface handed to each new player in startVideo; it may stay null for audio.
     */
    private SurfaceHolder holder;
    /**
     * Non-null while a PlayThread is working through the queue; it is set and cleared only under
     * the mCmdQueue lock.
     */
    private PlayThread mThread;

    /**
     * A Handler created here binds to the calling thread's Looper, so construct this on a thread
     * that has one; every listener callback then runs on that thread.
     */
    public MyAsyncVideoPlayer(Context context) {
        mHandler = new PlayerHandler();
    }

    /**
     * Message codes here are separate from the Command codes; arg1 carries the buffer percent or
     * the playback position.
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
                        // Later progress messages already queued are dropped so the listener does
                        // not fall behind.
                        removeMessages(PROGRESS); // 避免消息堆积
                    }
                    break;
                case PREPARED:
                    if (playerListener != null) {
                        playerListener.onPrepared();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes one command at a time. removeFirst relies on the queue being non-empty, which holds
     * because a thread is started only after an add and ends as soon as it finds the queue empty
     * under the lock. Commands run outside the lock, so callers can keep enqueueing during a slow
     * prepare.
     */
    class PlayThread extends Thread {
        @Override
        public void run() {
            while (true) {
                Log.i(mTag, "playThread running mCmdQueue.size = " + mCmdQueue.size());
                Command cmd;
                synchronized (mCmdQueue) {
                    cmd = mCmdQueue.removeFirst();
                }

                Log.i(mTag, "playThread running cmd.code " + cmd.code);
                switch (cmd.code) {
                    case START:
                        startVideo(cmd);
                        break;
                    case PLAY:
                        if (mPlayer != null) {
                            mPlayer.start();
                            mPlayer.setScreenOnWhilePlaying(mediaType == MEDIA_TYPE_VIDEO);
                            acquireWakeLock();
                        }
                        break;
                    case PAUSE:
                        // Pauses only a player that is actually playing, so a PAUSE that arrives
                        // while nothing plays does nothing.
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            mPlayer.setScreenOnWhilePlaying(false);
                            mPlayer.pause();
                            releaseWakeLock();
                        }
                        break;
                    case STOP:
                        // Ends the progress chain before the player is released and nulled.
                        releaseProgressTimer();
                        if (mPlayer != null) {
                            mPlayer.setScreenOnWhilePlaying(false);
                            mPlayer.release();
                            releaseWakeLock();
                            // With mPlayer null, later PLAY, PAUSE and SEEK commands are ignored
                            // until a new START builds a player.
                            mPlayer = null;
                        }
                        break;
                    case SEEK:
                        if (mPlayer != null) {
                            mPlayer.seekTo(cmd.position);
                            int progress = mPlayer.getCurrentPosition();
                            Log.i(TAG, "SEEK progress=" + progress + " position = " + cmd.position + "--"
                                    + mPlayer);
                        }
                        break;
                }
                // Checked under the same lock that enqueueLocked holds. Clearing mThread here
                // means a command added after this check starts a fresh thread rather than being
                // left in the queue.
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
     * 开始播放
     */
    private void startVideo(Command cmd) {
        // The new player is fully set up before it replaces mPlayer, so an existing player keeps
        // playing until this one starts.
        MediaPlayer player = new MediaPlayer();
        player.setDisplay(holder);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        if (mediaType == MEDIA_TYPE_VIDEO) {
            player.setScreenOnWhilePlaying(true);
        }
        player.setAudioStreamType(cmd.stream);
        try {
            player.setDataSource(cmd.path);
            player.setLooping(cmd.looping);
            // prepare blocks this worker thread, not the caller of start.
            player.prepare();
            player.start();
            synchronized (mCmdQueue) {
                // Advances to PLAY only if no pause or stop was requested in the meantime; for
                // example, start() then pause() leaves mState as PAUSE, and the queued PAUSE then
                // pauses this player.
                if (mState == START) {
                    mState = PLAY;
                }
            }
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = player;
            acquireWakeLock();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures go through the same path as player errors, so the listener gets onError;
            // the player is released here because it was never stored in mPlayer.
            this.onError(player, -1, -1);
            player.release();
        }
    }

    /**
     * 启动播放器播放视频
     * 
     * @param context
     * @param path
     *            视频或音频文件路径
     * @param looping
     *            是否循环播放
     * @param stream
     *            AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING
     */
    public void start(Context context, String path, boolean looping, int stream) {
        // Queues a START and marks the state at once, before the worker has built or prepared the
        // player; stream is passed to setAudioStreamType.
        Log.i(mTag, "start-----------------");
        Command cmd = new Command();
        cmd.code = START;
        cmd.context = context;
        cmd.path = path;
        cmd.looping = looping;
        cmd.stream = stream;
        synchronized (mCmdQueue) {
            enqueueLocked(cmd);
            mState = START;
        }
    }

    /**
     * 开始或恢复播放
     */
    public void play() {
        // Has an effect only if a player exists when the worker reaches this PLAY.
        Log.i(mTag, "play------------------");
        Command cmd = new Command();
        cmd.code = PLAY;
        synchronized (mCmdQueue) {
            enqueueLocked(cmd);
            mState = PLAY;
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        Log.i(mTag, "pause-----------------");
        Command cmd = new Command();
        cmd.code = PAUSE;
        synchronized (mCmdQueue) {
            enqueueLocked(cmd);
            mState = PAUSE;
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        Log.i(mTag, "stop");
        synchronized (mCmdQueue) {
            // When the state is already STOP, nothing is queued, so stop() before any start, or a
            // repeated stop(), is ignored. Clearing drops pending commands, so for a queue of
            // START, PLAY the worker's next command becomes STOP; a command already taken by the
            // worker still runs.
            if (mState != STOP) { // no pending STOP command
                mCmdQueue.clear();
                Command cmd = new Command();
                cmd.code = STOP;
                enqueueLocked(cmd);
                mState = STOP;
            }
        }
    }

    /**
     * 跳转到指定的时间位置
     * 
     * @param position
     *            ：毫秒
     */
    public void seekTo(int position) {
        Log.i(mTag, "seekTo------------------");
        // Calls the player directly on the caller's thread, not through the queue, so it does
        // nothing before a player exists.
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }

    private ProgressRunnable progressRunnable;

    /**
     * Keeps one live chain: the old runnable is flagged stopped and returns on its next run
     * instead of reposting; a delay of 0 posts immediately.
     */
    private void setProgressTimer(int delayMillis) {
        releaseProgressTimer();
        progressRunnable = new ProgressRunnable();
        if (delayMillis > 0) {
            mHandler.postDelayed(progressRunnable, delayMillis);
        } else {
            mHandler.post(progressRunnable);
        }
    }

    private void releaseProgressTimer() {
        if (progressRunnable != null) {
            progressRunnable.setStoped();
        }
    }

    private final class ProgressRunnable implements Runnable {

        private boolean stoped = false;

        @Override
        public void run() {
            // Returning without reposting ends the chain for good.
            if (mPlayer == null || playerListener == null || stoped) {
                return;
            }
            try {
                int progress = mPlayer.getCurrentPosition();
                mHandler.obtainMessage(PlayerHandler.PROGRESS, progress, 0).sendToTarget();
                // Reposts every 100 ms; if getCurrentPosition throws, the repost is skipped and
                // the chain ends.
                mHandler.postDelayed(this, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setStoped() {
            this.stoped = true;
        }
    }

    /**
     * 设置显示视频的 SurfaceHolder
     * 
     * @param holder
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        // Stored for the next player that startVideo builds and applied to the current one right
        // away.
        this.holder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    private static final class Command {
        int code;
        Context context;
        String path;
        boolean looping;
        int stream;
        int position;

        @Override
        public String toString() {
            return "{ code=" + code + " looping=" + looping + " stream=" + stream
                    + " path=" + path + " }";
        }
    }

    /**
     * Caller must hold the mCmdQueue lock; it starts a worker only when none is running.
     */
    private void enqueueLocked(Command cmd) {
        mCmdQueue.add(cmd);
        if (mThread == null) {
            mThread = new PlayThread();
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }
    }

    /**
     * Sets a wakelock which is held while Android is playing the sound.
     */
    public void setUsesWakeLock(Context context) {
        // Must be called once, before any command has started a worker; otherwise it throws a
        // RuntimeException.
        if (mWakeLock != null || mThread != null) {
            throw new RuntimeException("assertion failed mWakeLock=" + mWakeLock
                    + " mThread=" + mThread);
        }
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A screen-bright wake lock and a full Wi-Fi lock, both tagged with mTag.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, mTag);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWakeWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, mTag);
    }

    /**
     * WakeLock 包含申请和释放电源锁， 申请wakeLock后，CPU将不会进入休眠状态，从而使程序继续运行，
     * 避免导致整个设备进入休眠状态或者屏幕变暗。
     * 
     */
    private void acquireWakeLock() {
        // Wake locks are reference counted by default, so acquiring only when not held keeps a
        // single release in releaseWakeLock enough.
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
     * Runs once the player is prepared: records its size and duration, notifies the listener, then
     * starts progress reports with no delay.
     */
    public void onPrepared(MediaPlayer mp) {
        Log.i(mTag, "onPrepared");
        try {
            this.videoHeight = mp.getVideoHeight();
            this.videoWidth = mp.getVideoWidth();
            this.videoLength = mp.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(PlayerHandler.PREPARED);
        setProgressTimer(0);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(mTag, "onError what=" + what + " , extra=" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        mHandler.sendEmptyMessage(PlayerHandler.ERROR);
        return true;
    }

    public void onCompletion(MediaPlayer mp) {
        Log.i(mTag, "onCompletion");
        mHandler.sendEmptyMessage(PlayerHandler.COMPLETION);
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffered percent travels in arg1.
        mHandler.obtainMessage(PlayerHandler.BUFFER_UPDATE, percent, 0).sendToTarget();
    }

    /**
     * Info events are only logged.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(mTag, "onInfo what=" + what + ", extra=" + extra);
        return true;
    }

    /**
     * 异步加载不保证立刻就能得到视频的信息
     * 
     * @return 0 表示还未获取到数据，需要延时等待一段时间再获取
     */
    public int getVideoLength() {
        return this.videoLength;
    }

    /**
     * Reflects the last requested state rather than the player; for example, it is true right
     * after play() even before the worker runs PLAY, and it stays true after playback completes.
     */
    public boolean isPlaying() {
        return mState == PLAY;
    }

    public boolean isPaused() {
        return mState == PAUSE;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public interface PlayerListener {
        void onPlayProgress(int progress);

        void onCompletion();

        void onError();

        void onBufferingUpdate(int percent);

        void onPrepared();
    }

    public boolean isSeeking() {
        return seeking;
    }

    /**
     * true halts progress reports so a dragged seek bar is not overwritten; false resumes them
     * after 1000 ms.
     */
    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
        if (seeking) {
            releaseProgressTimer();
        } else {
            setProgressTimer(1000);
        }
    }

    /**
     * Ends seeking for any completed seek, so progress reports resume 1000 ms after each seek
     * finishes.
     */
    public void onSeekComplete(MediaPlayer mp) {
        setSeeking(false);
    }
}
