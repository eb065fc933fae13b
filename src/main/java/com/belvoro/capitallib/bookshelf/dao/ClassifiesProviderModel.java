/*
 * Serves the t_classifys table through a content provider. createUriMap registers three path
 * patterns on the matcher that SqliteProviderModel supplies, and each handler receives the matched
 * code as type. Each handler accepts only its own codes and throws IllegalArgumentException for
 * any other: query takes ALL_CLASSIFYS or SINGLE_UUID, insert and update take only ALL_CLASSIFYS,
 * and delete takes only CLASSIFY_BY_ID.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.elnoren.core.dao.SqliteProviderModel;
import com.elnoren.other.util.ConstantModule;

/**
 * Provider model over the t_classifys table.
 */
public class ClassifiesProviderModel extends SqliteProviderModel {

	private static final int ALL_CLASSIFYS = 1;

	private static final int CLASSIFY_BY_ID = 2;

	private static final int SINGLE_UUID = 3;

	public static final Uri ALL_CLASSIFYS_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/classifys");

	/**
	 * Append the classify's uuid.
	 */
	public static final Uri CLASSIFY_BY_ID_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/classify/");

	public static final Uri SINGLE_UUID_URI = Uri.parse("content://"
			+ ConstantModule.ProviderPackage + "/classifys/uuid");

	@Override
	public void createUriMap() {
		UriMatcher matcher = getUriMatcher();
		matcher.addURI(ConstantModule.ProviderPackage, "classifys", ALL_CLASSIFYS);
		matcher.addURI(ConstantModule.ProviderPackage, "classifys/uuid", SINGLE_UUID);
		// The * wildcard matches one path segment, so classify/<uuid> resolves to CLASSIFY_BY_ID;
		// onDelete reads that segment back as the uuid.
		matcher.addURI(ConstantModule.ProviderPackage, "classify/*", CLASSIFY_BY_ID);
	}

	@Override
	public Cursor onQuery(int type, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (type) {
		case ALL_CLASSIFYS:
		case SINGLE_UUID:
			// Both codes run the same query. The uuid path adds no filter of its own, so the
			// caller's selection decides which rows come back.
			return getDatabase().query("t_classifys", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		}
	}

	@Override
	public Uri onInsert(int type, Uri uri, ContentValues values) {
		if (type != ALL_CLASSIFYS)
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		getDatabase().insertOrThrow("t_classifys", null, values);
		// The result is CLASSIFY_BY_ID_URI plus the inserted values' "uuid", which is the form
		// onDelete accepts. This means values must carry a "uuid" key for the returned address to
		// name the row.
		return Uri.withAppendedPath(CLASSIFY_BY_ID_URI, values.getAsString("uuid"));
	}

	@Override
	public int onDelete(int type, Uri uri, String selection, String[] selectionArgs) {
		if (type != CLASSIFY_BY_ID)
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		// The caller's selection and args are ignored. Only the uuid in the last path segment
		// picks rows, and the number deleted is returned (0 when none match).
		return getDatabase().delete("t_classifys", "uuid=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int onUpdate(int type, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (type != ALL_CLASSIFYS)
			throw new IllegalArgumentException("Uri IllegalArgument:" + uri);
		return getDatabase().update("t_classifys", values, selection, selectionArgs);
	}
}
