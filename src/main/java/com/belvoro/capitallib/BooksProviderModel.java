/*
 * Routes content-provider requests for the t_books table. createUriMap registers the books
 * collection and the book/# item path under ConstantModule.ProviderPackage, so it must run after
 * that field is set. Each of onQuery, onInsert, onDelete and onUpdate switches on the matched
 * code. Collection requests pass the caller's selection straight to the table, while item requests
 * restrict to the row whose _id is the last path segment. Any other code throws
 * IllegalArgumentException.
 */
package com.belvoro.capitallib;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elnoren.core.dao.SqliteProviderModel;
import com.elnoren.other.util.ConstantModule;

public class BooksProviderModel extends SqliteProviderModel {
	private final static int ALL_BOOKS = 1;
	private final static int BOOK_BY_ID = 2;

	@Override
	public void createUriMap() {
		UriMatcher matcher = getUriMatcher();
		// The # wildcard matches only digits, so book/12 maps to BOOK_BY_ID and book/abc matches
		// nothing.
		matcher.addURI(ConstantModule.ProviderPackage, "books", ALL_BOOKS);
		matcher.addURI(ConstantModule.ProviderPackage, "book/#", BOOK_BY_ID);
	}

	@Override
	public Cursor onQuery(int type, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch (type) {
		case ALL_BOOKS:
			// sortOrder is not passed on, so collection results come back in the database's
			// default order.
			cursor = getDatabase().query("t_books", projection, selection, selectionArgs, null, null, null);
			break;

		case BOOK_BY_ID:
			String where = "_id=" + uri.getLastPathSegment();
			// The caller's selection is ANDed with the id filter; for example, book/7 with
			// selection author=? becomes _id=7 and (author=?).
			if(!TextUtils.isEmpty(selection)){
				where += " and (" + selection + ")";
			}
			cursor = getDatabase().query("t_books", projection, where, selectionArgs, null, null, null);
			break;

		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
		return cursor;
	}

	@Override
	public Uri onInsert(int type, Uri uri, ContentValues values) {
		switch (type) {
		case ALL_BOOKS:
			// insertOrThrow raises SQLException on failure instead of returning -1. Inserts are
			// accepted only on the collection URI.
			long rowId = getDatabase().insertOrThrow("t_books", "_id", values);
			return Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, "/" + rowId);
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
	}

	@Override
	public int onDelete(int type, Uri uri, String selection, String[] selectionArgs) {
		switch (type) {
		case ALL_BOOKS:

			return getDatabase().delete("t_books", selection, selectionArgs);
		case BOOK_BY_ID:
			// The caller's selection and arguments are replaced by _id=? bound to the last path
			// segment.
			selection = "_id" + "=?";
			String bookId = uri.getLastPathSegment();
			return getDatabase().delete("t_books", selection, new String[] { bookId });
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
	}

	@Override
	public int onUpdate(int type, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (type) {
		case ALL_BOOKS:
			return getDatabase().update("t_books", values, selection, selectionArgs);
		case BOOK_BY_ID:
			// Unlike delete, update keeps the caller's selection and arguments and places them
			// before the id filter, for example (status=?) and _id=7.
			String bookId = "_id" + "=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				selection = "(" + selection + ") and " + bookId;
			} else {
				selection = bookId;
			}
			return getDatabase().update("t_books", values, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
	}
}
