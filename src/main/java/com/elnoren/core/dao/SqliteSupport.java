/*
 * Every helper takes ownership of the cursor it is given and closes it in a finally block, even
 * when the mapper throws.
 */
package com.elnoren.core.dao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DAOs: reads a cursor and always closes it. A null cursor counts as no rows.
 */
public abstract class SqliteSupport {

	protected <T> T get(Cursor cursor, RowMapper<T> mapper) {
		if (cursor == null)
			return null;
		try {
			// Only the first row is mapped; any further rows are ignored.
			return cursor.moveToFirst() ? mapper.mapRow(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	protected boolean exist(Cursor cursor) {
		if (cursor == null)
			return false;
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	protected <T> List<T> query(Cursor cursor, RowMapper<T> mapper) {
		List<T> list = new ArrayList<T>();
		if (cursor == null)
			return list;
		try {
			// moveToNext from the starting position before the first row visits every row, so a
			// cursor moved beforehand loses the rows before it.
			while (cursor.moveToNext()) {
				list.add(mapper.mapRow(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	protected String queryForString(Cursor cursor) {
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
