package com.elnoren.reader.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elnoren.reader.dao.BookmarkMgrEx;

import java.io.File;

/**
 * The current reader user's database (bookmarks, fonts, note sharing), opened by path in the
 * user's folder, so it needs no Context. It is opened on first use and opened again after
 * close(), for whoever is the current user then.
 */
public class UsersDbHelper {
	private static final String CREATE_TABLE_SHARE_RECORDS =
		"CREATE TABLE if not exists share_records (ssid TEXT, user_name TEXT, share INTEGER NOT NULL DEFAULT 0);";

	private SQLiteDatabase db;

	public UsersDbHelper(Context context) {
	}

	public synchronized SQLiteDatabase getUserDb() {
		if (db == null || !db.isOpen()) {
			File dir = new File(UsersUtil.getCurUserRootDir());
			dir.mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(new File(dir, BookmarkMgrEx.DBNAME), null);
			if (db.getVersion() < BookmarkMgrEx.VERSION) {
				db.execSQL(BookmarkMgrEx.CREATE_TABLE_BOOKMARK);
				db.execSQL(BookmarkMgrEx.CREATE_TABLE_FONT);
				db.execSQL(CREATE_TABLE_SHARE_RECORDS);
				db.setVersion(BookmarkMgrEx.VERSION);
			}
		}
		return db;
	}

	public synchronized void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
