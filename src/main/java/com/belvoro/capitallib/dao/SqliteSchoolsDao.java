/*
 * Stores the school list in its own SQLite file, schools.sqlite. The helper creates the schools
 * table on first open. Reads go through SqliteSupport's query and get with one shared row mapper,
 * and writes replace rows by id. close releases the helper's database.
 */
package com.belvoro.capitallib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.belvoro.capitallib.document.SchoolInfo;

import java.util.List;

/**
 * The school list as last fetched from the server, kept in its own database.
 */
public class SqliteSchoolsDao extends SqliteSupport {
	private static final String DB_NAME = "schools.sqlite";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "schools";
	/**
	 * MAPPER reads the cursor by index 0 to 4 in exactly this order, so adding or reordering a
	 * column here must be matched there.
	 */
	private static final String[] COLUMNS = { "id", "name", "logo", "opacUrl", "domain" };

	private final SQLiteOpenHelper helper;

	private static final RowMapper<SchoolInfo> MAPPER = new RowMapper<SchoolInfo>() {
		public SchoolInfo mapRow(Cursor cursor) {
			SchoolInfo school = new SchoolInfo(cursor.getInt(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3));
			school.setDomain(cursor.getString(4));
			return school;
		}
	};

	public SqliteSchoolsDao(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, logo TEXT,"
						+ " opacUrl TEXT, domain TEXT)");
			}

			// With DB_VERSION at 1 this is never called; raising the version would run this empty
			// method and leave the table unchanged.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public List<SchoolInfo> getAll() {
		// Rows come back ordered by id, ascending.
		return query(helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "id"), MAPPER);
	}

	/** The school with this id, or null. */
	public SchoolInfo get(int id) {
		return get(helper.getReadableDatabase().query(TABLE, COLUMNS, "id = ?",
				new String[] { String.valueOf(id) }, null, null, null), MAPPER);
	}

	public void insert(SchoolInfo school) {
		ContentValues values = new ContentValues();
		values.put("id", school.getId());
		values.put("name", school.getName());
		values.put("logo", school.getLogo());
		values.put("opacUrl", school.getOpacUrl());
		values.put("domain", school.getDomain());
		// CONFLICT_REPLACE turns this into an upsert on the id primary key: a school whose id
		// already exists replaces the old row instead of failing.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteAll() {
		// A null where clause deletes every row while keeping the table.
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	public void close() {
		helper.close();
	}
}
