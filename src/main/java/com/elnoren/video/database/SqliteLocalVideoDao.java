/*
 * Keeps local video records in the table named by SSVideoDbDescription.T_localVideo, one row per
 * video with its id, name, speaker, category, cover and file names, local path, download status,
 * progress, length, remote URLs and abstract. The constructor opens the database through
 * SSVideoDatabaseAdapter, and that shared handle serves every insert, delete, query and update
 * until close(). Writes go through initContentValues, which turns a bean into column values. Reads
 * go through getLocalVideoBeanFromCursor, which rebuilds a bean from the current cursor row.
 */
package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.LinkedList;

public class SqliteLocalVideoDao {
	private SSVideoDatabaseAdapter mDbAdapter;
	/**
	 * Stays null if open() throws SQLException; the methods below assume an open handle.
	 */
	private SQLiteDatabase mDb = null;
	
	public SqliteLocalVideoDao(Context context) {
		mDbAdapter = new SSVideoDatabaseAdapter(context);
		try {
			mDb = mDbAdapter.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public long insert(SSVideoLocalVideoBean localVideoBean) {
		// VIDEO_ID is the null-column hack, so an all-null bean still inserts a row. The result is
		// the new row id, or -1 on error.
		return mDb.insert(SSVideoDbDescription.T_localVideo.TABLE_NAME, SSVideoDbDescription.T_localVideo.VIDEO_ID,initContentValues(localVideoBean));
	}

	/**
	 * Only non-null bean fields become columns. This lets the update methods change just the
	 * fields set on the bean and leave the other stored values as they are.
	 */
	public ContentValues initContentValues(SSVideoLocalVideoBean localVideoBean) {
		ContentValues values = new ContentValues();
		if (localVideoBean.getStrVideoId()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_ID, localVideoBean.getStrVideoId());
		if (localVideoBean.getStrVideoName()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_NAME, localVideoBean.getStrVideoName());
		if (localVideoBean.getStrSpeaker()!= null)
			values.put(SSVideoDbDescription.T_localVideo.SPEAKER, localVideoBean.getStrSpeaker());
		if (localVideoBean.getStrCateId()!= null)
			values.put(SSVideoDbDescription.T_localVideo.CATEGORY_ID, localVideoBean.getStrCateId());
		if (localVideoBean.getStrCoverName()!= null)
			values.put(SSVideoDbDescription.T_localVideo.COVER_NAME, localVideoBean.getStrCoverName());
		if (localVideoBean.getStrVideoFileName()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_FILE_NAME, localVideoBean.getStrVideoFileName());
		if (localVideoBean.getStrVideoLocalPath()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_LOCAL_PATH, localVideoBean.getStrVideoLocalPath());
		if (localVideoBean.getnVideoDownloadStatus()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_STATUS, localVideoBean.getnVideoDownloadStatus());
		if (localVideoBean.getnVideoDownloadProgress()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_PROGRESS, localVideoBean.getnVideoDownloadProgress());
		if (localVideoBean.getStrVideoDownloadRemoteCoverUrl()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_REMOTE_COVER_URL, localVideoBean.getStrVideoDownloadRemoteCoverUrl());
		if (localVideoBean.getnVideoFileLength()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_FILE_LENGTH, localVideoBean.getnVideoFileLength());
		if (localVideoBean.getStrVideoDownloadRemoteFileUrl()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_REMOTE_FILE_URL, localVideoBean.getStrVideoDownloadRemoteFileUrl());
		if (localVideoBean.getStrAbstract()!= null)
			values.put(SSVideoDbDescription.T_localVideo.VIDEO_ABSTRACT, localVideoBean.getStrAbstract());
		return values;
	}

	public boolean deleteAll() {
		return mDb.delete(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, null) > 0;
	}

	public boolean deleteById(String videoId) {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_ID).append(" = ?").toString();
		return mDb.delete(SSVideoDbDescription.T_localVideo.TABLE_NAME, where,new String[] { videoId }) > 0;
	}
	
	/**
	 * Matches the given string against the VIDEO_FILE_NAME column, the same column that
	 * fetchByFullName looks up.
	 */
	public boolean deleteDByPath(String path) {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_FILE_NAME).append(" = ?").toString();
		return mDb.delete(SSVideoDbDescription.T_localVideo.TABLE_NAME, where,new String[] { path }) > 0;
	}

	public LinkedList<SSVideoLocalVideoBean> fetchAll() {
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME,null, null, null, null, null, null);
		LinkedList<SSVideoLocalVideoBean> localVideo = null;
		if(cursor!=null){
			localVideo = new LinkedList<SSVideoLocalVideoBean>();
			while(cursor.moveToNext()){
				// addFirst reverses cursor order, so rows A, B, C are returned as C, B, A.
				// fetchBySubject and fetchDownloading build their lists the same way.
				localVideo.addFirst(getLocalVideoBeanFromCursor(cursor));
			}
			cursor.close();
			return localVideo;
		}
		return localVideo;
	}
	
	/**
	 * Reads from the cursor's current position, so the caller must already have moved it onto a
	 * row, and the cursor must include every listed column, as the full-row queries here do.
	 * Length, status and progress are read with getInt, and the rest as strings.
	 */
	public SSVideoLocalVideoBean getLocalVideoBeanFromCursor(Cursor cursor){
		SSVideoLocalVideoBean localVideoBean = new SSVideoLocalVideoBean();
		localVideoBean.setStrVideoId(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_ID)));
		localVideoBean.setStrVideoName(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_NAME)));
		localVideoBean.setStrSpeaker(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.SPEAKER)));
		localVideoBean.setStrCateId(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.CATEGORY_ID)));
		localVideoBean.setStrCoverName(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.COVER_NAME)));
		localVideoBean.setStrVideoFileName(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_FILE_NAME)));
		localVideoBean.setStrVideoLocalPath(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_LOCAL_PATH)));
		localVideoBean.setnVideoFileLength(cursor.getInt(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_FILE_LENGTH)));
		localVideoBean.setnVideoDownloadStatus(cursor.getInt(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_STATUS)));
		localVideoBean.setnVideoDownloadProgress(cursor.getInt(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_PROGRESS)));
		localVideoBean.setStrVideoDownloadRemoteCoverUrl(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_REMOTE_COVER_URL)));
		localVideoBean.setStrVideoDownloadRemoteFileUrl(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_REMOTE_FILE_URL)));
		localVideoBean.setStrAbstract(cursor.getString(cursor.getColumnIndex(SSVideoDbDescription.T_localVideo.VIDEO_ABSTRACT)));
		return localVideoBean;
	}
	
	public SSVideoLocalVideoBean fetchByVideoId(String videoId) throws SQLException {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_ID).append(" = ?").toString();
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, where, new String[] { videoId }, null, null, null);
		SSVideoLocalVideoBean localVideoBean = null;
		if (cursor != null) {
			if (cursor.moveToFirst()){
				localVideoBean = getLocalVideoBeanFromCursor(cursor);
			}
			cursor.close();
		}
		return localVideoBean;
	}
	
	/**
	 * Filters on CATEGORY_ID, so subjectId is compared with category ids. No match gives an empty
	 * list, not null.
	 */
	public LinkedList<SSVideoLocalVideoBean> fetchBySubject(String subjectId) throws SQLException {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.CATEGORY_ID).append(" = ?").toString();
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, where, new String[] { subjectId }, null, null, null);
		LinkedList<SSVideoLocalVideoBean> localVideoList = new LinkedList<SSVideoLocalVideoBean>();
		while (cursor.moveToNext()){
			localVideoList.addFirst(getLocalVideoBeanFromCursor(cursor));
		}
		cursor.close();
		return localVideoList;
	}
	
	public LinkedList<SSVideoLocalVideoBean> fetchDownloading() throws SQLException {
		// Any positive status qualifies, so rows with status 1 or 2 are returned and rows with
		// status 0 are not.
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_STATUS).append(" > 0").toString();
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, where, null, null, null, null);
		LinkedList<SSVideoLocalVideoBean> localVideoList = new LinkedList<SSVideoLocalVideoBean>();
		while (cursor.moveToNext()){
			localVideoList.addFirst(getLocalVideoBeanFromCursor(cursor));
		}
		cursor.close();
		return localVideoList;
	}
	
	/**
	 * Only the first row with this exact name is returned, and any other rows sharing the name are
	 * ignored. No match gives null.
	 */
	public SSVideoLocalVideoBean fetchByVideoName(String videoName) throws SQLException {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_NAME).append(" = ?").toString();
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, where, new String[] { videoName }, null, null, null);
		SSVideoLocalVideoBean localVideoBean = null;
		if (cursor != null) {
			if (cursor.moveToFirst()){
				localVideoBean = getLocalVideoBeanFromCursor(cursor);
			}
			cursor.close();
		}
		return localVideoBean;
	}
	
	public SSVideoLocalVideoBean fetchByFullName(String videoFullName) {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_FILE_NAME).append(" = ?").toString();
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME, null, where,new String[] { videoFullName }, null, null, null);
		SSVideoLocalVideoBean localVideoBean = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				localVideoBean = getLocalVideoBeanFromCursor(cursor);
			}
			cursor.close();
		}
		return localVideoBean;
	}
	
	public boolean isLocalVideoEmpty(){/*数据表为 Empty 时返回true*/
		// The LIMIT clause is carried on the table argument, so the statement reads at most one
		// VIDEO_ID. A count of 0 means the table has no rows.
		Cursor cursor = mDb.query(new StringBuilder(SSVideoDbDescription.T_localVideo.TABLE_NAME).append(" limit 1").toString(),
				new String[] { SSVideoDbDescription.T_localVideo.VIDEO_ID }, null, null, null, null, null);
		// If the query yields no cursor, the result stays false and the table is reported as not
		// empty.
		boolean isEmpty = false;
		if (cursor != null) {
			if(cursor.getCount()>0)
				isEmpty = false;
			else
				isEmpty = true;
			cursor.close();
		}
		return isEmpty;
	}
	
	public boolean isPlayListEmpty(String videoid){/*没有该 videoid 的记录时返回true*/
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_ID).append(" = ?").toString();
		// Only three columns are requested because just the row count is checked.
		Cursor cursor = mDb.query(SSVideoDbDescription.T_localVideo.TABLE_NAME,
				new String[] { SSVideoDbDescription.T_localVideo.VIDEO_ID, SSVideoDbDescription.T_localVideo.VIDEO_NAME,SSVideoDbDescription.T_localVideo.SPEAKER }, where, new String[] { videoid }, null, null, null);
		boolean isEmpty = false;
		if (cursor != null) {
			if(cursor.getCount()>0)
				isEmpty = false;
			else
				isEmpty = true;
			cursor.close();
		}
		return isEmpty;
	}
	
	public boolean updateByVideoId(String videoId,SSVideoLocalVideoBean localVideoBean) {
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_ID).append(" = ?").toString();
		ContentValues values = initContentValues(localVideoBean);
		// True when at least one row with this id changed. For example, a bean with only status
		// set to 3 updates that single column.
		return mDb.update(SSVideoDbDescription.T_localVideo.TABLE_NAME, values, where, new String[] { videoId }) > 0;
	}
	
	public boolean updateByRemoteFilePath(String remoteFilePath,SSVideoLocalVideoBean localVideoBean) {
		// Rows are matched by remote file URL, and every row with that URL receives the same
		// values.
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_REMOTE_FILE_URL).append(" = ?").toString();
		ContentValues values = initContentValues(localVideoBean);
		return mDb.update(SSVideoDbDescription.T_localVideo.TABLE_NAME, values, where, new String[] { remoteFilePath }) > 0;
	}
	
	public boolean updateDownloadingToPause() {
		// Every row with status 1 is set to status 2 in one statement. Returns false when no row
		// had status 1.
		String where = new StringBuilder(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_STATUS).append(" = 1").toString();
		ContentValues values = new ContentValues();
		values.put(SSVideoDbDescription.T_localVideo.VIDEO_DOWNLOAD_STATUS, 2);
		return mDb.update(SSVideoDbDescription.T_localVideo.TABLE_NAME, values, where, null) > 0;
	}
	
	public void close() {
		// Closes the database handle first and then the adapter. When the handle is already
		// closed, both steps are skipped.
		if(mDb.isOpen()){
			try {
				mDb.close();
				mDbAdapter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
