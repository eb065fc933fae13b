/*
 * Serves the app's books, shelf, recent and classify tables through one content provider. onCreate
 * builds one database helper, gives it to each table model and builds their URI maps. Every call
 * then finds the matching model, hands it the match code, and notifies the URI after writes.
 * Queries register that URI on the cursor, so cursors observing it reload after any write made
 * through this provider.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.content.UriMatcher;

import com.elnoren.core.dao.SqliteProviderModel;
import com.elnoren.other.dao.DbDescription;
import com.belvoro.capitallib.BooksProviderModel;

/**
 * The books provider: the books, shelf, recent and classify tables. Each request goes to the first
 * model whose own matcher knows the URI.
 */
public abstract class BooksProviderMgr extends ContentProvider {

	/**
	 * Checked in this order; a URI known to two models goes to the earlier one.
	 */
	private SqliteProviderModel[] models;

	/**
	 * Sets the ConstantModule values of the application. Runs first in onCreate: on a device
	 * providers are created before the application, and the models read ProviderPackage.
	 */
	protected abstract void initGlobalVariables();

	@Override
	public boolean onCreate() {
		initGlobalVariables();
		// One helper for all models, so the four tables live in one database.
		SQLiteOpenHelper helper = new DatabaseHelper(getContext());
		models = new SqliteProviderModel[] { new BooksProviderModel(), new ShlefProviderModel(),
				new RecentProviderModel(), new ClassifiesProviderModel() };
		for (SqliteProviderModel model : models) {
			model.setOpenHelper(helper);
			model.createUriMap();
		}
		return true;
	}

	/**
	 * Returns the model and passes its match code back through type[0]; an unknown URI throws
	 * IllegalArgumentException.
	 */
	private SqliteProviderModel find(Uri uri, int[] type) {
		for (SqliteProviderModel model : models) {
			type[0] = model.getUriMatcher().match(uri);
			if (type[0] != UriMatcher.NO_MATCH)
				return model;
		}
		throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int[] type = new int[1];
		Cursor cursor = find(uri, type).onQuery(type[0], uri, projection, selection, selectionArgs, sortOrder);
		// Lets observers of this URI see the later notifyChange calls from the write methods.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int[] type = new int[1];
		Uri result = find(uri, type).onInsert(type[0], uri, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int[] type = new int[1];
		int count = find(uri, type).onDelete(type[0], uri, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int[] type = new int[1];
		int count = find(uri, type).onUpdate(type[0], uri, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		find(uri, new int[1]);
		// find only validates the URI here. A numeric last segment marks a single row: books/12
		// gives vnd.android.cursor.item/books, and books gives vnd.android.cursor.dir/books.
		return "vnd.android.cursor." + (uri.getLastPathSegment().matches("\\d+") ? "item/" : "dir/")
				+ uri.getPathSegments().get(0);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DbDescription.DBName, null, DbDescription.CURRENT_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database does not exist yet; name and version come from
			// DbDescription.
			db.execSQL("create table t_books (_id integer primary key, title text, author text,"
					+ " publishdate text, publisher text, subject text, pageNum integer,"
					+ " startPage integer, bookType integer, bookPath text)");
			db.execSQL("create table t_shelf (_id integer primary key, completed integer,"
					+ " classify text, orderBy integer, insertTime integer, updateTime integer)");
			db.execSQL("create table t_classifys (_id integer primary key autoincrement, name text,"
					+ " uuid text unique, orderBy integer, insertTime integer, updateTime integer)");
			// t_recent has no _id column. ssid is unique, so each book has at most one recent row.
			db.execSQL("create table t_recent (ssid integer unique, pageType integer, pageNo integer,"
					+ " fromType integer, updateTime integer, extInfo text, insertTime integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
