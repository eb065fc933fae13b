package com.elnoren.core.dao;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * One part of a content provider: the URIs it registers in its own matcher and the operations on
 * them. The provider hands it the database helper.
 */
public abstract class SqliteProviderModel {

	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private SQLiteOpenHelper openHelper;

	public void setOpenHelper(SQLiteOpenHelper openHelper) {
		this.openHelper = openHelper;
	}

	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	public SQLiteDatabase getDatabase() {
		return openHelper.getWritableDatabase();
	}

	public abstract void createUriMap();

	public abstract Cursor onQuery(int type, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	public abstract Uri onInsert(int type, Uri uri, ContentValues values);

	public abstract int onDelete(int type, Uri uri, String selection, String[] selectionArgs);

	public abstract int onUpdate(int type, Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
