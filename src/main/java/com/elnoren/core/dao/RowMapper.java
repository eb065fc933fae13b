package com.elnoren.core.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * Maps the cursor's current row to one object.
 */
public interface RowMapper<T> {
	T mapRow(Cursor cursor) throws SQLiteException;
}
