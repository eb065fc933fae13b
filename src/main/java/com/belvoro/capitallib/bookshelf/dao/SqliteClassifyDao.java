/*
 * Manages classify records through the ContentResolver and the ClassifiesProviderModel URIs,
 * without opening the database directly. Reads build a projection and turn the cursor into objects
 * with the shared mapper or the SqliteSupport helpers. Writes build ContentValues and report
 * success as a boolean.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.document.Classify;
import com.google.inject.Inject;

import java.util.List;
import java.util.UUID;

public class SqliteClassifyDao extends SqliteSupport implements IClassifyDao {

	/**
	 * Reads columns by position, with column 0 as uuid and column 1 as name, so any projection
	 * used with it must list uuid before name.
	 */
	private static final RowMapper<Classify> mapper = new RowMapper<Classify>() {
		@Override
		public Classify mapRow(Cursor cursor) throws SQLiteException {
			Classify catalog = new Classify();
			catalog.uuid = cursor.getString(0);
			catalog.name = cursor.getString(1);
			return catalog;
		}
	};

	@Inject
	protected ContentResolver contentResolver;

	@Override
	public Classify get(String uuid) {
		Cursor cursor = contentResolver.query(
				ClassifiesProviderModel.ALL_CLASSIFYS_URI, new String[] {
						"uuid", "name" },
				"uuid" + "=?", new String[] { uuid }, null);
		return get(cursor, mapper);
	}

	@Override
	public boolean isExist(String name) {
		Cursor cursor = contentResolver.query(
				ClassifiesProviderModel.ALL_CLASSIFYS_URI, new String[] {
						"_id", }, "name" + "=?",
				new String[] { name }, null);
		return exist(cursor);
	}

	@Override
	public boolean insertIfNotExist(Classify entity) {
		// Returns true whenever the name was not found, without checking the result of insert. The
		// existence check and the insert are two separate provider calls.
		boolean isAdd = false;
		if (!isExist(entity.name)) {
			insert(entity);
			isAdd = true;
		}
		return isAdd;
	}

	@Override
	public boolean insert(Classify classify) {
		ContentValues values = new ContentValues();
		// The generated uuid is written back into the passed object, so the caller can use it
		// after the call.
		UUID uuid = UUID.randomUUID();
		classify.uuid = uuid.toString();
		values.put("name", classify.name);
		values.put("uuid", classify.uuid);
		long time = System.currentTimeMillis();
		values.put("insertTime", time);
		values.put("updateTime", time);
		boolean result = true;
		try {
			contentResolver.insert(ClassifiesProviderModel.ALL_CLASSIFYS_URI,
					values);
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException, which the provider models in this package throw for
			// an unhandled URI code, becomes false. Other exceptions reach the caller.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean delete(String uuid) {
		int ret = contentResolver.delete(Uri.withAppendedPath(
				ClassifiesProviderModel.CLASSIFY_BY_ID_URI, uuid), null, null);
		return ret > 0 ? true : false;
	}

	@Override
	public List<Classify> getCatalogs() {
		// Sorted by insertTime with no direction, which SQLite treats as ascending, so the oldest
		// classify comes first.
		Cursor cursor = contentResolver.query(
				ClassifiesProviderModel.ALL_CLASSIFYS_URI, new String[] {
						"uuid", "name" }, null, null,
				"insertTime");
		return query(cursor, mapper);
	}

	@Override
	public boolean update(String uuid, String newName) {
		ContentValues values = new ContentValues();
		// Only the name changes, and updateTime keeps its value. A uuid that matches no row
		// returns false, and so does a SQLiteException.
		values.put("name", newName);
		try {
			int ret = contentResolver.update(
					ClassifiesProviderModel.ALL_CLASSIFYS_URI, values,
					"uuid" + "=?", new String[] { uuid });
			if (ret > 0) {
				return true;
			}
		} catch (SQLiteException e) {
			return false;
		}
		return false;
	}

	@Override
	public String getUUID(String name) {
		Cursor cursor = contentResolver.query(
				ClassifiesProviderModel.SINGLE_UUID_URI, new String[] {
						"uuid" }, "name" + "=?",
				new String[] { name }, null);
		return queryForString(cursor);
	}
}
