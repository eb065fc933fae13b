/*
 * Stores and reads category rows, each an id and a name, in the video_category table. The
 * constructor opens the database once, and every method shares that handle until close(). Beans
 * are turned into ContentValues for insert, and getCategoryBeanFromCursor rebuilds a bean from a
 * cursor row on each fetch.
 */
package com.elnoren.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.LinkedList;

public class SqliteCategoryDao {
	private SSVideoDatabaseAdapter mDbAdapter;
	/**
	 * Stays null if open() throws SQLException; the methods below assume an open handle.
	 */
	private SQLiteDatabase mDb = null;
	
	public SqliteCategoryDao(Context context) {
		mDbAdapter = new SSVideoDatabaseAdapter(context);
		try {
			mDb = mDbAdapter.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public long insert(SSVideoCategoryBean cateBean) {
		// category_id is the null-column hack, so a bean with both fields null still inserts a row
		// with that column NULL. The result is the new row id, or -1 on error.
		return mDb.insert("video_category", "category_id",initContentValues(cateBean));
	}

	/**
	 * Null bean fields are left out rather than written as NULL columns.
	 */
	public ContentValues initContentValues(SSVideoCategoryBean categoryBean) {
		ContentValues values = new ContentValues();
		if (categoryBean.getStrCateId() != null)
			values.put("category_id", categoryBean.getStrCateId());
		if (categoryBean.getStrCateName() != null)
			values.put("category_name", categoryBean.getStrCateName());
		return values;
	}

	public boolean deleteAll() {
		// True only when at least one row was removed, so an already empty table gives false.
		return mDb.delete("video_category", null, null) > 0;
	}

	public boolean deleteById(String categoryId) {
		String where = "category_id = ?";
		return mDb.delete("video_category", where,new String[] { categoryId }) > 0;
	}

	public LinkedList<SSVideoCategoryBean> fetchAll() {
		Cursor cursor = mDb.query("video_category",null, null, null, null, null, null);
		LinkedList<SSVideoCategoryBean> localVideo = null;
		if(cursor!=null){
			localVideo = new LinkedList<SSVideoCategoryBean>();
			while(cursor.moveToNext()){
				// addFirst reverses cursor order, so rows A, B, C come back as C, B, A;
				// fetchByName does the same.
				localVideo.addFirst(getCategoryBeanFromCursor(cursor));
			}
			cursor.close();
			return localVideo;
		}
		return localVideo;
	}
	
	public SSVideoCategoryBean getCategoryBeanFromCursor(Cursor cursor){
		SSVideoCategoryBean categoryBean = new SSVideoCategoryBean();
		categoryBean.setStrCateId(cursor.getString(cursor.getColumnIndex("category_id")));
		categoryBean.setStrCateName(cursor.getString(cursor.getColumnIndex("category_name")));
		return categoryBean;
	}
	
	public SSVideoCategoryBean fetchById(String cateId) throws SQLException {
		String where = "category_id = ?";
		Cursor cursor = mDb.query("video_category", null, where, new String[] { cateId }, null, null, null);
		SSVideoCategoryBean categoryBean = null;
		if (cursor != null) {
			// Only the first matching row is used, and no match gives null.
			if (cursor.moveToFirst()){
				categoryBean = getCategoryBeanFromCursor(cursor);
			}
			cursor.close();
		}
		return categoryBean;
	}
	
	public LinkedList<SSVideoCategoryBean> fetchByName(String cateName) throws SQLException {
		String where = "category_name = ?";
		Cursor cursor = mDb.query("video_category", null, where, new String[] { cateName }, null, null, null);
		LinkedList<SSVideoCategoryBean> categoryBean = new LinkedList<SSVideoCategoryBean>();
		while (cursor.moveToNext()){
			categoryBean.addFirst(getCategoryBeanFromCursor(cursor));
		}
		cursor.close();
		return categoryBean;
	}

	public void close() {
		// Skipped when the handle is already closed, so a second call does nothing.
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
