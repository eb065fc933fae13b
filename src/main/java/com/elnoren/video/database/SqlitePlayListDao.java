package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.video.database.SSVideoDbDescription.T_PlayList;

import java.sql.SQLException;

/**
 * Table play_list: the last episode and position played of each series. Same open pattern as the
 * other DAOs of this database.
 */
public class SqlitePlayListDao {
	private SSVideoDatabaseAdapter mDbAdapter;
	private SQLiteDatabase mDb = null;

	public SqlitePlayListDao(Context context) {
		mDbAdapter = new SSVideoDatabaseAdapter(context);
		try {
			mDb = mDbAdapter.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the row id, or -1 on failure (for instance a video id that already has a row).
	 */
	public long insert(SSVideoPlayListBean playListBean) {
		return mDb.insert(T_PlayList.TABLE_NAME, T_PlayList.VIDEO_ID, initContentValues(playListBean));
	}

	/**
	 * Null fields are left out: several columns are NOT NULL and take their defaults instead.
	 */
	public ContentValues initContentValues(SSVideoPlayListBean bean) {
		ContentValues values = new ContentValues();
		if (bean.getStrVideoId() != null)
			values.put(T_PlayList.VIDEO_ID, bean.getStrVideoId());
		if (bean.getStrVideoName() != null)
			values.put(T_PlayList.VIDEO_NAME, bean.getStrVideoName());
		if (bean.getStrSpeaker() != null)
			values.put(T_PlayList.SPEAKER, bean.getStrSpeaker());
		if (bean.getStrVideoFileName() != null)
			values.put(T_PlayList.VIDEO_FILE_NAME, bean.getStrVideoFileName());
		values.put(T_PlayList.CURRENT_PLAY_TIME, bean.getnCurrentPlayTime());
		if (bean.getStrRemoteCoverUrl() != null)
			values.put(T_PlayList.REMOTE_COVER_URL, bean.getStrRemoteCoverUrl());
		if (bean.getStrVideoLocalPath() != null)
			values.put(T_PlayList.VIDEO_LOCAL_PATH, bean.getStrVideoLocalPath());
		if (bean.getStrSeriesId() != null)
			values.put(T_PlayList.SERIES_ID, bean.getStrSeriesId());
		values.put(T_PlayList.CURRENT_PLAY, bean.getnCurrentPlay());
		if (bean.getStrScore() != null)
			values.put(T_PlayList.SCORE, bean.getStrScore());
		if (bean.getStrScoreCount() != null)
			values.put(T_PlayList.SCORE_COUNT, bean.getStrScoreCount());
		if (bean.getStrAbstract() != null)
			values.put(T_PlayList.VIDEO_ABSTRACT, bean.getStrAbstract());
		return values;
	}

	/**
	 * Stores the episode (1-based) and position (ms) on the rows of the series. series_id is NOT
	 * NULL, so a null series has no row to update.
	 */
	public void updataCurrentPlay(String seriesId, int episode, int progress) {
		if (seriesId == null)
			return;
		ContentValues values = new ContentValues();
		values.put(T_PlayList.CURRENT_PLAY, episode);
		values.put(T_PlayList.CURRENT_PLAY_TIME, progress);
		mDb.update(T_PlayList.TABLE_NAME, values, T_PlayList.SERIES_ID + " = ?", new String[] { seriesId });
	}

	/**
	 * The first row of the series, or null when it has none.
	 */
	public SSVideoPlayListBean fetchBySeriesId(String seriesId) throws SQLException {
		if (seriesId == null)
			return null;
		Cursor cursor = mDb.query(T_PlayList.TABLE_NAME, null, T_PlayList.SERIES_ID + " = ?",
				new String[] { seriesId }, null, null, null);
		SSVideoPlayListBean bean = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				bean = getPlayListBeanFromCursor(cursor);
			}
			cursor.close();
		}
		return bean;
	}

	/**
	 * The columns the player reads back: the item, its series, and the last episode and position.
	 */
	private SSVideoPlayListBean getPlayListBeanFromCursor(Cursor cursor) {
		SSVideoPlayListBean bean = new SSVideoPlayListBean();
		bean.setStrVideoId(cursor.getString(cursor.getColumnIndex(T_PlayList.VIDEO_ID)));
		bean.setnCurrentPlayTime(cursor.getInt(cursor.getColumnIndex(T_PlayList.CURRENT_PLAY_TIME)));
		bean.setStrSeriesId(cursor.getString(cursor.getColumnIndex(T_PlayList.SERIES_ID)));
		bean.setnCurrentPlay(cursor.getInt(cursor.getColumnIndex(T_PlayList.CURRENT_PLAY)));
		return bean;
	}

	/**
	 * Closes the database before the adapter; a second call does nothing.
	 */
	public void close() {
		if (mDb.isOpen()) {
			try {
				mDb.close();
				mDbAdapter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
