/*
 * Serves the recently read list through content URIs under the provider package. createUriMap
 * registers four URI patterns, and onQuery, onInsert, onDelete and onUpdate switch on those match
 * codes. Each method throws IllegalArgumentException for any code it does not handle. Queries join
 * each t_recent row to its book through t_recent.ssid = t_books._id.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.elnoren.core.dao.SqliteProviderModel;
import com.elnoren.other.util.ConstantModule;

public class RecentProviderModel extends SqliteProviderModel {

	private static final int RECENT_BOOKS = 1;

	private static final int RECENT_BOOKS_ONE = 2;

	/**
	 * Public so callers can build a top-N URI. RECENT_BOOKS_URI_TOP on its own matches no
	 * registered pattern, so the count must be appended as the last segment.
	 */
	public static final int RECENT_BOOKS_TOP = 3;

	public static final int RECENT_BOOKS_PAGES = 4;

	public static final Uri RECENT_BOOKS_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/recents");

	public static final Uri RECENT_BOOKS_URI_TOP = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/recents/top");
	public static final Uri RECENT_BOOKS_URI_PAGES = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/recents/pages");

	// 最近阅读
	private static final String SELECT_WHERE = "select "
	+ "t_books.bookType,t_books.bookPath,t_books._id,t_books.title,t_books.author,t_books.pageNum,"
	/* 阅读记录 */
	+ "t_recent.pageNo,t_recent.fromType,t_recent.extInfo" + " from t_books,t_recent where t_recent.ssid=t_books._id";

	@Override
	public void createUriMap() {
		UriMatcher matcher = getUriMatcher();
		matcher.addURI(ConstantModule.ProviderPackage, "recents", RECENT_BOOKS);
		matcher.addURI(ConstantModule.ProviderPackage, "recents/top/#",
				RECENT_BOOKS_TOP);
		matcher.addURI(ConstantModule.ProviderPackage, "recents/#",
				RECENT_BOOKS_ONE);

		matcher.addURI(ConstantModule.ProviderPackage, "recents/pages",
				RECENT_BOOKS_PAGES);
	}

	/**
	 * The projection, where, whereArgs and sortOrder arguments are not used. Every branch returns
	 * the fixed column list of SELECT_WHERE, so callers read columns in that order, from bookType
	 * first to extInfo last.
	 */
	@Override
	public Cursor onQuery(int uriid, Uri uri, String[] p, String where,
			String[] whereArgs, String sortOrder) {
		Cursor result;
		switch (uriid) {
		case RECENT_BOOKS:
			result = getDatabase().rawQuery(
					SELECT_WHERE + " order by t_recent.updateTime desc ", null);
			break;
		case RECENT_BOOKS_TOP:
			// parseId reads the last segment as a number. For example, .../recents/top/5 gives 5,
			// so the SQL ends in limit 5 and returns the newest updateTime first.
			String top = ContentUris.parseId(uri) + "";
			result = getDatabase().rawQuery(
					SELECT_WHERE + " order by t_recent.updateTime desc limit "
							+ top, null);
			break;
		case RECENT_BOOKS_ONE:
			result = getDatabase().rawQuery(
					SELECT_WHERE + " and t_recent.ssid="
							+ ContentUris.parseId(uri), null);
			break;

		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}

	@Override
	public Uri onInsert(int uriid, Uri uri, ContentValues values) {
		Uri result;
		switch (uriid) {
		case RECENT_BOOKS:
			getDatabase().insertOrThrow("t_recent", "title", values);
			// The returned URI is built from the ssid value the caller supplied, not from the row
			// id that insertOrThrow returns.
			result = Uri.withAppendedPath(RECENT_BOOKS_URI,
					"/" + values.get("ssid"));
			break;
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}

	@Override
	public int onDelete(int uriid, Uri uri, String where, String[] whereArgs) {
		int result = 0;
		switch (uriid) {
		case RECENT_BOOKS:
			result = getDatabase().delete("t_recent", where, whereArgs);
			break;
		case RECENT_BOOKS_ONE:
			// The last path segment is bound as the ssid parameter, and the caller's where and
			// whereArgs are ignored for this code.
			result = getDatabase().delete("t_recent", "ssid=?",
					new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}

	@Override
	public int onUpdate(int uriid, Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int result = 0;
		switch (uriid) {
		case RECENT_BOOKS:
			result = getDatabase().update("t_recent", values, where, whereArgs);
			break;
		// This code writes to t_books, not t_recent, using the caller's values and where, so it
		// can change book columns such as pageNum.
		case RECENT_BOOKS_PAGES:
			result = getDatabase().update("t_books", values, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}

}
