/*
 * Subclasses build mapRow from these helpers, which look the column up by name on every call and
 * throw IllegalArgumentException when the cursor lacks it.
 */
package com.elnoren.core.dao;

import android.database.Cursor;

/**
 * A RowMapper that reads columns by name.
 */
public abstract class DefaultRowMapper<T> implements RowMapper<T> {

	protected int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	protected String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
