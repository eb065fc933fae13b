/*
 * Plays the episodes of one series as a bound Android service, resuming from the episode and
 * position stored by SqlitePlayListDao and fetching the episode list one page at a time through a
 * PlayListLoader. A client binds, receives MediaPlayerBinder, and must call setPlayListLoader and
 * setSeriesId before resetPlayer, because resetPlayer and onDestroy both use the loader.
 * resetPlayer works out which page holds the saved episode and requests it, and onPlayListOk
 * starts that episode on the first load. The MyAsyncMediaPlayer callbacks then drive the rest:
 * onPrepared seeks to the saved position, onCompletion moves to the next episode and fetches
 * another page when needed, and a call-state listener pauses and resumes around phone calls.
 */
package com.elnoren.video.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;

import com.elnoren.video.R;
import com.elnoren.video.database.SSVideoPlayListBean;
import com.elnoren.video.database.SqlitePlayListDao;
import com.elnoren.video.util.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerService extends Service implements MyAsyncMediaPlayer.PlayerListener,
		PlayListLoader.LoadPlayListListener {

	/**
	 * Episodes per loaded page; the page arithmetic in resetPlayer and the index/episode
	 * conversions depend on it.
	 */
	public static final int NUM_PER_PAGE = 20;

	// 收藏来源
	public static final int TYPE_LOCAL = 0;

	public static final int TYPE_ONLINE = 1;

	public static final int TYPE_EXTERNAL = 2;

	private Context context;

	private SqlitePlayListDao playListDao;

	private MyAsyncMediaPlayer mediaPlayer;

	private PlayListLoader mPlayListLoader;

	private PlayerActionListener mPlayerActionListener;

	private MediaPlayerBinder mBinder;

	private SSVideoPlayListBean currentPlay;

	private List<SSVideoPlayListBean> mPlayList;

	/**
	 * Index into mPlayList; tied to mCurrentEpisode by episode = (mMinPage - 1) * NUM_PER_PAGE +
	 * index + 1.
	 */
	private int mCurrentItem;

	/**
	 * One-based episode number within the series, saved to the database by stopPlayer.
	 */
	private int mCurrentEpisode;

	/**
	 * Stays 0 until onPrepared sets it; onBufferingUpdate returns early while it is 0 so that it
	 * never divides by it.
	 */
	private int mediaTotalLength;

	/**
	 * Last position reported by onPlayProgress, saved by stopPlayer so onPrepared can resume there
	 * later.
	 */
	private int mCurrentProgress;

	private String mSeriesId;

	private int mTotalpages;

	/**
	 * mMinPage..mMaxPage is the contiguous range of pages currently held in mPlayList.
	 */
	private int mMinPage;

	private int mMaxPage;

	private int mCurrentPage;

	private int mPlayMode = PLAY_MODE_IN_TURN;

	private static final int PLAY_MODE_ALL_LOOP = 1;

	private static final int PLAY_MODE_SIGLE_LOOP = 2;

	private static final int PLAY_MODE_IN_TURN = 3;

	private static final int PLAY_MODE_SIGLE_ONCE = 4;

	private static final int PLAY_MODE_RANDOM = 5;

	/**
	 * Set by every pause, including pauses caused by a call; while set, onBufferingUpdate will not
	 * resume playback on its own.
	 */
	private boolean manualPaused = false;

	private boolean pausedByCall = false;

	private boolean errorRetried = false;

	/**
	 * Set when an episode finishes at the end of the loaded list, so onPlayListOk plays the next
	 * episode once the next page arrives.
	 */
	private boolean playNextEpisode = false;

	/**
	 * Tells onPlayListOk that the first page after resetPlayer should start the saved episode
	 * rather than extend mMaxPage.
	 */
	private boolean firstLoad = true;

	private PlayListChangedListener mPlayListChangedListener;

	private NotificationManager mNotificationManager;

	private Notification mNotification;

	private int NOTIFICATION_ID = R.drawable.video_view_play;

	private NotificationProvider mNotificationProvider;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new MediaPlayerBinder();
		context = this;
		playListDao = new SqlitePlayListDao(context);
		mPlayList = new ArrayList<SSVideoPlayListBean>();
		mediaPlayer = new MyAsyncMediaPlayer(context);
		mediaPlayer.setPlayerListener(this);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		telephonyManager.listen(new MobileStateListener(),
				PhoneStateListener.LISTEN_CALL_STATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before the DAO is closed so the current episode and progress are still saved.
		stopPlayer();
		if (playListDao != null) {
			playListDao.close();
			playListDao = null;
		}
		mPlayListLoader.setLoadPlayListListener(null);
		context = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	private void playMedia(SSVideoPlayListBean current) {
		String path = getMediaPath(current);
		mediaPlayer.start(context, path, true,
				AudioManager.STREAM_MUSIC);
	}

	private String getMediaPath(SSVideoPlayListBean current) {
		// A local file path takes precedence over the remote URL.
		return current.getStrVideoLocalPath() != null ? current
				.getStrVideoLocalPath() : current.getStrVideoRemoteUrl();
	}

	/**
	 * Saves series, episode and progress each time it stops, so every stop becomes a resume point.
	 */
	private void stopPlayer() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
		if (playListDao != null)
			playListDao.updataCurrentPlay(mSeriesId, mCurrentEpisode,
					mCurrentProgress);
		cancelNotification();
	}

	/**
	 * Returns 0 unless the stored row's episode equals mCurrentEpisode; with no row, or after an
	 * SQLException, it inserts currentPlay and also returns 0.
	 */
	private int getCurrentProgress() {
		int progress = 0;
		if (currentPlay != null) {
			SSVideoPlayListBean dbCurrent = null;
			if (playListDao != null) {
				try {
					dbCurrent = playListDao.fetchBySeriesId(currentPlay
							.getStrSeriesId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (dbCurrent == null) {
					playListDao.insert(currentPlay);
				} else if (dbCurrent.getnCurrentPlay() == mCurrentEpisode) {
					progress = dbCurrent.getnCurrentPlayTime();
				}
			}
		}
		return progress;
	}

	/**
	 * Defaults to episode 1 and raises stored values below 1 to 1; with no stored row it inserts
	 * the first list entry so that a row exists for later updates.
	 */
	private int getLastPlayedEpisode(String seriesId) {
		SSVideoPlayListBean dbCurrent = null;
		int episode = 1;
		if (playListDao != null) {
			try {
				dbCurrent = playListDao.fetchBySeriesId(seriesId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (dbCurrent != null) {
				episode = dbCurrent.getnCurrentPlay();
				if (episode < 1)
					episode = 1;
			} else {
				if (!mPlayList.isEmpty())
					playListDao.insert(mPlayList.get(0));
			}
		}
		return episode;
	}

	public class MediaPlayerBinder extends Binder {

		/**
		 * Rebuilds the page state around the saved episode: episode 45 gives 45 / 20 = 2 plus 1
		 * for the remainder 5, so page 3; episode 40 gives page 2. mMinPage is set before
		 * episode2ItemIndex so that episode 45 maps to index 4.
		 */
		public void resetPlayer(){
			mCurrentEpisode = 1;
			mCurrentItem = 0;
			mCurrentEpisode = getLastPlayedEpisode(mSeriesId);
			mCurrentPage = (mCurrentEpisode / NUM_PER_PAGE)
					+ (mCurrentEpisode % NUM_PER_PAGE != 0 ? 1 : 0);
			mMinPage = mMaxPage = mCurrentPage;
			mTotalpages = 1;
			mCurrentItem = episode2ItemIndex(mCurrentEpisode);
			firstLoad = true;
			mPlayList.clear();
			mPlayListLoader.loadPlayListAsync(mCurrentPage);
		}
		
		public void start() {
			start(0);
		}

		/**
		 * Ignores an index past the end of the list; clearing errorRetried gives each new item one
		 * retry in onError.
		 */
		public void start(int index) {
			if (mPlayList != null && mPlayList.size() > index) {
				errorRetried = false;
				mCurrentItem = index;
				mCurrentEpisode = itemIndex2Episode(index);
				currentPlay = mPlayList.get(index);
				playMedia(currentPlay);
				if (mPlayerActionListener != null)
					mPlayerActionListener.onStarted(index);
			}
		}

		/**
		 * The conversion uses mMinPage, so the episode must lie in a loaded page for start to act.
		 */
		public void startEpisode(int episide) {
			int index = episode2ItemIndex(episide);
			start(index);
		}

		/**
		 * Clears both pause flags, so a later call or buffering event starts from a clean state.
		 */
		public void play() {
			manualPaused = false;
			pausedByCall = false;
			mediaPlayer.play();
			if (mPlayerActionListener != null)
				mPlayerActionListener.onPlayed();
		}

		/**
		 * The call listener sets pausedByCall before calling this, so a call pause ends with both
		 * flags set.
		 */
		public void pause() {
			mediaPlayer.pause();
			if (mPlayerActionListener != null)
				mPlayerActionListener.onPaused();
			manualPaused = true;
			cancelNotification();
		}

		public void stop() {
			stopPlayer();
			if (mPlayerActionListener != null)
				mPlayerActionListener.onStoped();
		}

		public void setSeeking() {
			mediaPlayer.setSeeking(true);
		}

		public void seekTo(int msec) {
			mediaPlayer.seekTo(msec);
		}

		public boolean isPlaying() {
			return mediaPlayer.isPlaying();
		}

		public boolean isPaused() {
			return mediaPlayer.isPaused();
		}

		public int getMediaTotalLength() {
			return mediaTotalLength;
		}

		public void setSurfaceHolder(SurfaceHolder holder) {
			mediaPlayer.setSurfaceHolder(holder);
		}

		public void setPlayList(List<SSVideoPlayListBean> playList) {
			MediaPlayerService.this.mPlayList = playList;
		}

		public List<SSVideoPlayListBean> getPlayList() {
			return mPlayList;
		}

		public SSVideoPlayListBean getCurrentPlay() {
			return currentPlay;
		}

		public String getSeriesId() {
			return mSeriesId;
		}

		public void setSeriesId(String seriesId) {
			mSeriesId = seriesId;
		}

		public int getCurrentItem() {
			return mCurrentItem;
		}

		public void setCurrentItem(int item) {
			mCurrentItem = item;
		}

		public int getCurrentEpisode() {
			return mCurrentEpisode;
		}

		public void setCurrentEpisode(int episode) {
			mCurrentEpisode = episode;
		}

		public PlayListLoader getPlayListLoader() {
			return mPlayListLoader;
		}

		public void setPlayListLoader(PlayListLoader loader) {
			mPlayListLoader = loader;
			mPlayListLoader.setLoadPlayListListener(MediaPlayerService.this);
		}

		public void loadPlayList(int page) {
			mPlayListLoader.loadPlayListAsync(page);
		}

		/**
		 * loadingPlayList stays true until onPlayListOk clears it, which keeps setPlayCompeted
		 * from issuing a second request.
		 */
		public void loadPlayListPrePage() {
			loadingPlayList = true;
			mPlayListLoader.loadPlayListAsync(mMinPage - 1);
		}

		public void loadPlayListNextPage() {
			loadingPlayList = true;
			mPlayListLoader.loadPlayListAsync(mMaxPage + 1);
		}

		public int getPlayListTotalPages() {
			return mTotalpages;
		}

		/**
		 * With mTotalpages 5 and mMaxPage 3, pages 4 and 5 remain to load.
		 */
		public boolean hasNextPage() {
			return mTotalpages > mMaxPage;
		}

		public boolean hasPrePage() {
			return mMinPage > 1;
		}

		public boolean isLoadingPlayList() {
			return loadingPlayList;
		}

		public PlayerActionListener getPlayerActionListener() {
			return mPlayerActionListener;
		}

		public void setPlayerActionListener(
				PlayerActionListener playerActionListener) {
			MediaPlayerService.this.mPlayerActionListener = playerActionListener;
		}

		public void setPlayListChangedListener(
				PlayListChangedListener playListChangedListener) {
			MediaPlayerService.this.mPlayListChangedListener = playListChangedListener;
		}
		
		public void setNotificationProvider(NotificationProvider provider){
			MediaPlayerService.this.mNotificationProvider = provider;
		}
		
		public void showNotification(){
			MediaPlayerService.this.showNotification();
		}
	}
	
	/**
	 * Does nothing without a provider; reusing NOTIFICATION_ID replaces any earlier notification.
	 */
	public void showNotification(){
		if(mNotificationProvider != null){
			mNotification = mNotificationProvider.createNotification(context);
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}
	}
	
	/**
	 * Re-creates the notification only while one is shown, so after pause or stop has cancelled
	 * it, moving to the next episode leaves it hidden.
	 */
	public void updateNotification(){
		if(mNotification!=null){
			cancelNotification();
			showNotification();
		}
	}
	
	public void cancelNotification(){
		mNotificationManager.cancel(NOTIFICATION_ID);
		mNotification = null;
	}

	private int itemIndex2Episode(int item) {
		// With mMinPage 3, index 4 gives 2 * 20 + 5 = episode 45; episode2ItemIndex is the
		// inverse.
		return (mMinPage - 1) * MediaPlayerService.NUM_PER_PAGE + (item + 1);
	}

	private int episode2ItemIndex(int episode) {
		return (episode - 1)
				- (mMinPage - 1) * MediaPlayerService.NUM_PER_PAGE;
	}

	/**
	 * Ringing and off-hook both pause, but pausedByCall is marked only when the user had not
	 * already paused, so a call never resumes a user's pause.
	 */
	class MobileStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				if (mBinder != null) {
					if (!manualPaused)
						pausedByCall = true;
					mBinder.pause();
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (mBinder != null) {
					if (!manualPaused)
						pausedByCall = true;
					mBinder.pause();
				}
				break;

			// Resumes only if playback is paused and the pause came from the call, not the user;
			// play() clears manualPaused and pausedByCall.
			case TelephonyManager.CALL_STATE_IDLE:
				if (mBinder != null && pausedByCall && mBinder.isPaused()) {
					mBinder.play();
				}
				pausedByCall = false;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Empties the caller's list after copying it into mPlayList; a null list adds nothing and
	 * returns false.
	 */
	private boolean addNextData(List<SSVideoPlayListBean> data) {
		if (data != null) {
			mPlayList.addAll(data);
			data.clear();
			return true;
		}
		return false;
	}

	private boolean addPreviousData(List<SSVideoPlayListBean> data) {
		if (data != null) {
			mPlayList.addAll(0, data);
			data.clear();
			return true;
		}
		return false;
	}

	/**
	 * Compares the buffered percent with the played percent: at a length of 100000 and progress of
	 * 30000, 30% is played, so 35% buffered resumes unless paused by hand, while exactly 30%
	 * (below 100) pauses and reports loading. A negative difference does neither.
	 */
	@Override
	public void onBufferingUpdate(int percent) {
		if(mediaTotalLength==0)
			return;
		int currentBuffer = percent
				- (mCurrentProgress * 100) / mediaTotalLength;
		if (percent >= 100 || currentBuffer != 0) {
			if (currentBuffer >= 1 && !mediaPlayer.isPlaying() && !manualPaused) {
				mediaPlayer.play();
				if (mPlayerActionListener != null)
					mPlayerActionListener.onPlayed();
			}
		} else {
			mediaPlayer.pause();
			if (mPlayerActionListener != null){
				mPlayerActionListener.onPaused();
				mPlayerActionListener.onLoading();
			}
		}
	}

	@Override
	public void onCompletion() {
		if (mPlayerActionListener != null)
			mPlayerActionListener.onCompleted();
		setPlayCompeted();
	}

	/**
	 * Plays the next loaded item if there is one, otherwise requests the next page and plays once
	 * it arrives, and stops when no page is left or a load is already running.
	 */
	private void setPlayCompeted() {
		if (mCurrentItem + 1 < mPlayList.size()) {
			playNextEpisode();
		} else if (!mBinder.isLoadingPlayList() && mBinder.hasNextPage()) {
			// play the next episode once the next page has been loaded
			playNextEpisode = true;
			mBinder.loadPlayListNextPage();
		} else {
			stopPlayer();
		}
	}

	private void playNextEpisode() {
		// startEpisode resolves mCurrentEpisode + 1 against mMinPage, so it also works after pages
		// were prepended.
		mBinder.startEpisode(mCurrentEpisode + 1);
		updateNotification();
		playNextEpisode = false;
	}

	@Override
	public void onError() {
		// Retries the same item once; errorRetried is cleared again by onPrepared or by a new
		// start.
		stopPlayer();
		if (!errorRetried) {
			errorRetried = true;
			playMedia(currentPlay);
		}
	}

	public static interface PlayerActionListener {
		public void onPrevious();

		public void onNext();

		public void onStarted(int item);

		public void onPlayed();

		public void onPaused();

		public void onLoading();

		public void onStoped();

		public void onCompleted();

		public void onProgress(int progress);

		public void onMediaSize(int mediaTotalLength);

		public void onWindowChange(int width, int height);
	}

	public static interface PlayListChangedListener {
		public void onLoadNextPage();

		public void onLoadPreviousPage();

		public void onPlayListDataChanged();
	}

	public static interface NotificationProvider{
		public Notification createNotification(Context context);
	}
	
	@Override
	public void onPrepared() {
		// The length must be read here, after preparation, because buffering and notification code
		// need it.
		mediaTotalLength = mediaPlayer.getVideoLength();
		errorRetried = false;
		L.i("mediaTotalLength = " + mediaTotalLength);
		int currentProgress = getCurrentProgress();
		// Resumes at the position stored for this episode; another episode, or a series seen for
		// the first time, starts at 0.
		mediaPlayer.seekTo(currentProgress);
		if (mPlayerActionListener != null) {
			// Size and length are reported only when a listener is set, so a listener bound later
			// learns of them only after the next prepare.
			int width = mediaPlayer.getVideoWidth();
			int height = mediaPlayer.getVideoHeight();
			mPlayerActionListener.onWindowChange(width, height);
			mPlayerActionListener.onMediaSize(mediaTotalLength);
			if (mPlayerActionListener != null)
				mPlayerActionListener.onPlayed();
		}
	}

	@Override
	public void onPlayProgress(int progress) {
		// The value stopPlayer saves is whatever was last reported here.
		mCurrentProgress = progress;
		if (mPlayerActionListener != null)
			mPlayerActionListener.onProgress(mCurrentProgress);
	}

	/**
	 * Shared by the binder and onPlayListOk to prevent overlapping page requests.
	 */
	private boolean loadingPlayList = false;

	@Override
	public void onPlayListOk(List<SSVideoPlayListBean> playList,
			int totalPages, int page) {
		L.i("onPlayListOk");
		// Updated on every response, so hasNextPage reflects the latest total.
		mTotalpages = totalPages;
		// The first page after resetPlayer equals mMaxPage and starts playback without moving
		// mMaxPage; later pages extend it. Pages where mMinPage <= page < mMaxPage add nothing.
		if (page >= mMaxPage) {
			if (addNextData(playList)) {
				if (firstLoad) {// 并没有加载下一次，而是第一次加载
					firstLoad = false;
					mBinder.startEpisode(mCurrentEpisode);
				} else {
					mMaxPage += 1;
				}
				if (mPlayListChangedListener != null) {
					mPlayListChangedListener.onLoadNextPage();
				}
			}
			// Runs even when the page added no data; startEpisode then ignores an index outside
			// the list.
			if (playNextEpisode)
				playNextEpisode();
		} else if (page < mMinPage) {
			// Prepending shifts every index by one page, so mCurrentItem is recomputed: with
			// mMinPage 3 becoming 2, episode 45 moves from index 4 to 24.
			if (addPreviousData(playList)) {
				mMinPage -= 1;
				mCurrentItem = episode2ItemIndex(mCurrentEpisode);
				if (mPlayListChangedListener != null) {
					mPlayListChangedListener.onLoadPreviousPage();
				}
			}
		}
		loadingPlayList = false;
	}
}
