/*
 * Serves shelf entries through content URIs in two forms. The simple codes read and write t_shelf
 * alone, while the full codes join t_shelf to t_books on _id and return
 * SqliteShelfDao.BOOK_INFO_COLS. createUriMap registers the four patterns, and each operation
 * switches on the match code, throwing IllegalArgumentException for any code it does not handle.
 * Insert, delete and update handle only the simple codes, so the joined codes can only be queried.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elnoren.core.dao.SqliteProviderModel;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.util.ConstantModule;

/**
 * 书架的Provider
 */
public class ShlefProviderModel extends SqliteProviderModel {

	private static final int ALL_BOOKS_S = 1;

	private static final int BOOK_BY_ID_S = 2;

	private static final int ALL_BOOKS = 3;

	private static final int BOOK_BY_ID = 4;

	public static final Uri ALL_BOOKS_URI_S = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/shelf/simple/books");

	/**
	 * Ends with a slash so callers can append the numeric id, which the shelf/simple/book/#
	 * pattern requires.
	 */
	public static final Uri BOOK_BY_ID_URI_S = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/shelf/simple/book/");

	public static final Uri ALL_BOOKS_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/shelf/books");

	public static final Uri BOOK_BY_ID_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/shelf/book/");

	@Override
	public void createUriMap() {
		UriMatcher matcher = getUriMatcher();
		matcher.addURI(ConstantModule.ProviderPackage, "shelf/simple/books",
				ALL_BOOKS_S);
		matcher.addURI(ConstantModule.ProviderPackage, "shelf/simple/book/#",
				BOOK_BY_ID_S);

		matcher.addURI(ConstantModule.ProviderPackage, "shelf/books", ALL_BOOKS);
		matcher.addURI(ConstantModule.ProviderPackage, "shelf/book/#",
				BOOK_BY_ID);
	}

	@Override
	public Cursor onQuery(int uriid, Uri uri, String[] p, String selection,
			String[] whereArgs, String sortOrder) {
		Cursor result;
		// The id from the last segment is inlined into the join. A caller's selection is wrapped
		// in parentheses so its own OR terms stay grouped, and whereArgs bind only that
		// selection's placeholders.
		if (uriid == BOOK_BY_ID) {
			String where = "t_shelf._id=t_books._id" + " and t_shelf._id="
					+ uri.getLastPathSegment();
			if (selection != null) {
				where += " and (" + selection + ")";
			}
			result = getDatabase().query("t_shelf,t_books",
					SqliteShelfDao.BOOK_INFO_COLS, where, whereArgs, null,
					null, null);
		} else if (uriid == ALL_BOOKS) {
			String where = "t_shelf._id=t_books._id";
			if (selection != null) {
				where += " and " + selection;
			}
			// Without a sort order, rows come back by the orderBy column, highest first.
			if (sortOrder == null)
				sortOrder = "orderBy desc";
			result = getDatabase().query("t_shelf,t_books",
					SqliteShelfDao.BOOK_INFO_COLS, where, whereArgs, null,
					null, sortOrder);
		} else if (uriid == ALL_BOOKS_S) {
			String orderBy = null;
			if (sortOrder == null)
				orderBy = "orderBy desc";
			else
				orderBy = sortOrder;
			result = getDatabase().query("t_shelf", p, selection, whereArgs,
					null, null, orderBy);
		} else if (uriid == BOOK_BY_ID_S) {
			// An empty selection is skipped here. For example, id 7 with selection "title=?" gives
			// the clause _id=7 and (title=?).
			String where = "_id=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				where += " and (" + selection + ")";
			}
			result = getDatabase().query("t_shelf", p, where, whereArgs, null,
					null, null);
		} else {
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}

	@Override
	public Uri onInsert(int uriid, Uri uri, ContentValues values) {
		Uri result;
		switch (uriid) {
		case ALL_BOOKS_S:
			// Every new shelf row starts with orderBy 0, overwriting any value the caller put in
			// values.
			values.put("orderBy", "0");
			long row = getDatabase().insertOrThrow("t_shelf", "_id", values);
			// The returned URI carries the SQLite row id that insertOrThrow returns, not a value
			// taken from the caller.
			result = Uri.withAppendedPath(BOOK_BY_ID_URI_S, "/" + row);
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
		case ALL_BOOKS_S:
			result = getDatabase().delete("t_shelf", where, whereArgs);
			break;
		case BOOK_BY_ID_S:
			where = "_id=?";
			// The id is bound as a parameter, so the caller's where and whereArgs are discarded
			// for this code.
			result = getDatabase().delete("t_shelf", where,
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
		case ALL_BOOKS_S:
			result = getDatabase().update("t_shelf", values, where, whereArgs);
			break;
		case BOOK_BY_ID_S:
			// The caller's where comes first so its placeholders line up with whereArgs. For
			// example, where "title=?" with .../shelf/simple/book/7 gives (title=?) and _id=7.
			String bookId = "_id=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(where)) {
				bookId = "(" + where + ") and " + bookId;
			}
			result = getDatabase()
					.update("t_shelf", values, bookId, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return result;
	}
}
