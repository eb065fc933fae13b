/*
 * Stores per-book bookmarks, a per-book default reading position and font entries in the SQLite
 * database from the application's UsersDbHelper. bookMark rows are keyed by ssid. A row with a
 * NULL title holds the book's default position (page, font and read record); rows with a title are
 * user bookmarks. setDefaultBookmark calls hasDefault, then inserts through insertBookmark or
 * updates through updateBookmark, so writes made only through it keep one default row per book.
 * bookFont marks its default entry with fontDefault = 1, which getDefaultFontName reads.
 */
package com.elnoren.reader.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elnoren.ReaderApplication;
import com.elnoren.reader.util.UsersDbHelper;

import java.util.HashMap;
import java.util.Map;

public class BookmarkMgrEx {
	public static final String DBNAME = "bookMark.db";
	public static final int VERSION = 3;
	
	public static final String SSID = "ssid"; 					//标注的ssid
	public static final String REMARK = "remark";				//标注的文字信息
	public static final String PAGE_TYPE = "pageType";			//标注的页类型
	public static final String PAGE_NO = "pageNo";				//标注的页信息号
	public static final String TITLE = "title";					//标注的标题
	public static final String BOOKMARK_TYPE = "bmType";		//是用户标注还是自动添加标注信息类型，0自动标注、1用户标注		 
	public static final String INSERT_TIME = "insertTime";		//标注的插入时间
	public static final String UPDATE_TIME = "updateTime";		//标注的更新时间
	public static final String FONT_TYPE = "fontType";			//字体分类信息
	public static final String FONT_NO = "fontNo";				//字体级别
	public static final String BOOKMARK_RECORD = "readRecord";	//标注的阅读信息
	
	public static final String FONT_TITLE = "fontTitle";		//字体的标注题目
	public static final String FONT_NAME = "fontName";			//字体的名称
	public static final String ISDEFAULT = "isDefault";		//是否为默认字体
	
	/**
	 * A row inserted without those values gets pageNo 1 and fontNo 0. insertNewBookmark relies on
	 * this, since it writes no font columns, so its rows also have a NULL fontType.
	 */
	public static final String CREATE_TABLE_BOOKMARK =
		"CREATE TABLE if not exists bookMark (ssid INTEGER NOT NULL,"	+ "title TEXT, "
		+ "pageType INTEGER NOT NULL DEFAULT 0,"
		+ "pageNo INTEGER NOT NULL DEFAULT 1, "
		+ "remark TEXT,bmType INTEGER NOT NULL DEFAULT 0,insertTime LONG, "
		+ "updateTime LONG,fontType TEXT, fontNo INTEGER NOT NULL DEFAULT 0,"
		+ BOOKMARK_RECORD + " TEXT" + ");";
	/**
	 * The default font is found by fontDefault = 1. insertFont does not set this column, so its
	 * rows keep 0.
	 */
	public static final String CREATE_TABLE_FONT =
		"CREATE TABLE if not exists bookFont(fontTitle TEXT, fontName TEXT, "
		+ "fontDefault INTEGER NOT NULL DEFAULT 0,insertTime LONG, updateTime LONG);";
	
	/**
	 * These statements add the read-record and font columns to an existing bookMark table. The
	 * fontNo column added this way gives existing rows 4, not the 0 used when the table is
	 * created.
	 */
	public static final String DATABASE_ADD_COLUMNS_RECORD =
		"ALTER TABLE bookMark ADD readRecord TEXT;";
	public static final String DATABASE_ADD_COLUMNS_TYPE =
		"ALTER TABLE bookMark ADD fontType TEXT;";	
	
	public static final String DATABASE_ADD_COLUMNS_NUM =
		"ALTER TABLE bookMark ADD fontNo INTEGER NOT NULL DEFAULT 4;";
	
	private UsersDbHelper dbHelper;
	private Context context;
	
	public BookmarkMgrEx(Context ctx, ReaderApplication ssreader) {
		this.context = ctx;
		// All queries go through the database returned by the shared helper; the context is only
		// stored.
		dbHelper = ssreader.getUserDbHelper();
	}
	
	public long insertBookmark(int ssid, String title, int pageType,
			int pageNo, String remark, int fontSize, String fontFileName, String readRecord) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SSID, ssid);
		// With a null title, TITLE and BOOKMARK_TYPE stay unset, so the row gets a NULL title and
		// bmType 0, which is how setDefaultBookmark creates the default row.
		if (title != null) {
			initialValues.put(TITLE, title);
			initialValues.put(BOOKMARK_TYPE, 1);		//用户标注加入
		}
		initialValues.put(PAGE_TYPE, pageType);
		initialValues.put(PAGE_NO, pageNo);
		initialValues.put(REMARK, remark);		
		initialValues.put(INSERT_TIME, System.currentTimeMillis());
		initialValues.put(UPDATE_TIME, System.currentTimeMillis());
		initialValues.put(FONT_NO, fontSize);
		initialValues.put(FONT_TYPE, fontFileName);
		initialValues.put(BOOKMARK_RECORD, readRecord);

		// Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails.
		long result = dbHelper.getUserDb().insert("bookMark", null, initialValues);
		return result;
	}
	
	public long insertNewBookmark(int ssid, String title, int pageType, int pageNo, String readRecord,String remark)
	{
		// title must not be null. An empty title becomes a page-type label, a space, and the
		// page-number pattern: pageType 6 and pageNo 12 give the label for code 6 followed by the
		// pattern filled with 12.
		if (title.equals("")) {
			String spt = getPageType(pageType);
			title = spt + " " + String.format("\u7b2c%d\u9875", pageNo);
		}
		
		if(existBookMark(ssid,title))
			return -2;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(SSID, ssid);
		initialValues.put(TITLE, title);
		initialValues.put(PAGE_TYPE, pageType);
		initialValues.put(PAGE_NO, pageNo);
		initialValues.put(REMARK, remark);	
		initialValues.put(BOOKMARK_TYPE, 1);	
		initialValues.put(INSERT_TIME, System.currentTimeMillis());
		initialValues.put(UPDATE_TIME, System.currentTimeMillis());
		initialValues.put(BOOKMARK_RECORD, readRecord);
		
		long result = dbHelper.getUserDb().insert("bookMark", null, initialValues);
		
		return result;
	}
	
	public String getPageType(int pt)
	{
		// Codes 1 to 9 each get a fixed label; any other code, including 0, keeps this fallback.
		String strPageType = "\u672a\u77e5\u9875";
		switch(pt) {
			case 1:strPageType = "\u5c01\u9762\u9875";
			break;
			case 2:strPageType = "\u4e66\u540d\u9875";
			break;
			case 3:strPageType = "\u7248\u6743\u9875";
			break;
			case 4:strPageType = "\u524d\u8a00\u9875";
			break;
			case 5:strPageType = "\u76ee\u5f55\u9875";
			break;
			case 6:strPageType = "\u6b63\u6587\u9875";
			break;
			case 7:strPageType = "\u63d2\u9875";
			break;
			case 8:strPageType = "\u9644\u5f55\u9875";
			break;
			case 9:strPageType = "\u5c01\u5e95\u9875";
			break;
			default:
			break;
		}

		return strPageType;
	}
	
	public boolean existBookMark(int ssid, String title)
	{
		String[] bookmarkCol = { SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME, UPDATE_TIME };
		SQLiteDatabase db = dbHelper.getUserDb();

		// ssid is joined into the SQL as an integer while title is bound as a parameter. Only the
		// row count is used, and the cursor is closed before returning.
		Cursor cursor = db.query(true, "bookMark", bookmarkCol, SSID + "=" + ssid + " AND " + TITLE + "=?",
				new String[] { String.valueOf(title) }, null, null, null, null);
		boolean result = (cursor.getCount() > 0);
		cursor.close();

		return result;
	}
	
	public boolean deleteBookmark(int ssid, String title) {
		SQLiteDatabase db = dbHelper.getUserDb();
		return db.delete("bookMark", SSID + "=" + ssid + " AND " + TITLE + "=?",
				new String[] { String.valueOf(title) }) > 0;
	}
	
	public boolean deleteAllUserBookmark(int ssid) {
		SQLiteDatabase db = dbHelper.getUserDb();
		// Only rows with a non-empty title are removed. The default row survives because NULL <>
		// '' is not true in SQL.
		return db.delete("bookMark", SSID + "=" + ssid + " AND " + TITLE + "<>''",
				null) > 0;
	}
	
	public boolean deleteAllBookmark(int ssid) {
		SQLiteDatabase db = dbHelper.getUserDb();
		// Removes every row of the book, including its default row.
		return db.delete("bookMark", SSID + "=" + ssid, null) > 0;
	}
	
	public boolean updateUserBookmark(int ssid, String oldTitle, String newTitle) {
		ContentValues values = new ContentValues();
		values.put(TITLE, newTitle);
		values.put(UPDATE_TIME, System.currentTimeMillis());
		// Returns false when no row has the old title.
		return updateBookmark(ssid, oldTitle, values);
	}
	
	public Cursor getAllBookmark(int ssid) {

		String[] bookmarkCol = { SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME, UPDATE_TIME };
		SQLiteDatabase db = dbHelper.getUserDb();

		// TITLE NOT NULL leaves out the default row, and the ORDER BY is added to the selection
		// string. The cursor is returned already on its first row, and the caller must close it.
		Cursor mCursor = db.query(true, "bookMark", bookmarkCol, SSID + "="
				+ ssid + " AND " + TITLE + " NOT NULL ORDER BY insertTime ASC", null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	
	public Cursor getBookmark(int ssid, String title) throws SQLException {
		
		String[] bookmarkCol = { SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME, UPDATE_TIME };
		SQLiteDatabase db = dbHelper.getUserDb();
		
		Cursor mCursor = null;
		// A null title selects the default row through IS NULL, because "= ?" never matches NULL.
		if (title != null) {
			mCursor = db.query(true, "bookMark", bookmarkCol, SSID + "=" + ssid
					+ " AND " + TITLE + "=?", new String[] { title }, null, null,
					null, null);
			Log.d("get bookmark", "title is null");
		}
		else {
			mCursor = db.query(true, "bookMark", bookmarkCol, SSID + "=" + ssid
					+ " AND " + TITLE + " IS NULL", null, null, null, null, null);
		}
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public boolean updateBookmark(int ssid, String title,
			ContentValues values) {
		SQLiteDatabase db = dbHelper.getUserDb();
		boolean result = false;

		if (title != null) {
			// Returns true when at least one row changed, using the same null-title rule as
			// getBookmark.
			result = db.update(
					"bookMark",
					values,
					SSID + "=" + ssid + " AND " + TITLE + "=?",
					new String[] { title }) > 0;
		} else {
			result = db.update("bookMark", values, SSID
					+ "=" + ssid + " AND " + TITLE + " IS NULL", null) > 0;
		}

		return result;
	}
	
	public Map<String, Object> getDefaultBookmark(int ssid) {
		String[] bookmarkCol = { SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, FONT_TYPE, FONT_NO, BOOKMARK_RECORD };
		SQLiteDatabase db = dbHelper.getUserDb();

		Cursor c = db.query(true, "bookMark", bookmarkCol, SSID + "=" + ssid
			+ " AND " + TITLE + " IS NULL", null, null, null, null, null);
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Returns an empty map when the book has no default row. pageType and pageNo are read by
		// their positions in the column list and the rest by name. The fontName key holds the
		// fontType column and fontSize holds fontNo.
		if (c.getCount() > 0) {
			c.moveToFirst();
			map.put("pageType", c.getInt(2));
			map.put("pageNo", c.getInt(3));
			map.put("fontName", c.getString(c.getColumnIndex(FONT_TYPE)));
			map.put("fontSize", c.getInt(c.getColumnIndex(FONT_NO)));
			map.put("readRecord", c.getString(c.getColumnIndex(BOOKMARK_RECORD)));
		}
		c.close();		
		return map;
	}	
	
	public boolean hasDefault(int ssid) {
		String[] bookmarkCol = { SSID, TITLE, PAGE_TYPE, PAGE_NO, BOOKMARK_RECORD, REMARK, INSERT_TIME, UPDATE_TIME };
		SQLiteDatabase db = dbHelper.getUserDb();
		
		// Only the row count matters: any match means the book already has a default row.
		Cursor c = db.query(true, "bookMark", bookmarkCol, SSID + "=" + ssid
			+ " AND " + TITLE + " IS NULL", null, null, null, null, null);
		
		boolean result = false;
		if (c.getCount() > 0) {
			result = true;
		}
		c.close();
		return result;
	}
	
	public boolean setDefaultBookmark(int ssid, int pageType, int pageNo,
			int fontSize, String fontFileName, String readRecord) {
		// These values are used only when updating; insert time is set only when a new default row
		// is inserted.
		ContentValues values = new ContentValues();
		values.put(SSID, ssid);
		values.put(PAGE_TYPE, pageType);
		values.put(PAGE_NO, pageNo);
		values.put(REMARK, "");
		values.put(UPDATE_TIME, System.currentTimeMillis());
		values.put(FONT_NO, fontSize);
		values.put(FONT_TYPE, fontFileName);
		values.put(BOOKMARK_RECORD, readRecord);
		
		boolean result = false;
		if (hasDefault(ssid) == false) {
			long ret = insertBookmark(ssid, null, pageType, pageNo, "", fontSize, fontFileName, readRecord);
			// insertBookmark returns -1 on failure, so any row id above 0 counts as success.
			if (ret > 0) {
				result = true;
			}
		}
		else {
			result = updateBookmark(ssid, null, values);
		}

		return result;		
	}
	
	public Map<String, Object> getDefaultFontName() {
		String[] bookmarkCol = { FONT_TITLE, FONT_NAME };
		SQLiteDatabase db = dbHelper.getUserDb();
		
		Cursor c = db.query(true, "bookFont", bookmarkCol, "fontDefault = 1", null,
				null, null, null, null);
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Returns an empty map when no font has fontDefault = 1; otherwise it uses the first
		// match.
		if (c.getCount() > 0) {
			c.moveToFirst();
			map.put("title", c.getString(0));
			map.put("name", c.getString(1));			
		}
		c.close();		
		return map;
	}	
	
	public int insertFont(String title, String name) {
		// name and title must be non-null. Returns -1 for an empty name, 0 on success and -2 if
		// the insert throws. An empty title falls back to the name.
		if (name.equals("")) {
			return -1;
		}
		if (title.equals("")) {
			title = name;
		}
		int result = -2;	
		SQLiteDatabase db = dbHelper.getUserDb();
		try {
			db.execSQL("INSERT INTO " + "bookFont"
					+ " (" + FONT_TITLE + ", " + FONT_NAME + ", "
					+ INSERT_TIME + ", " + UPDATE_TIME + ")" 
					+ " VALUES (?, ?, "
					+ System.currentTimeMillis() + ", "
					+ System.currentTimeMillis() + ");",
					new Object[] { title, name });
			result = 0;
		} catch (Exception e) {}
		return result;
	}
	private static void upgradeDefaultFont(SQLiteDatabase db) {
		// Adds a fixed font entry with fontDefault 1 so that getDefaultFontName finds it. It works
		// on the database it is given rather than on the helper.
		db.execSQL("INSERT INTO " + "bookFont"
				+ " (" + FONT_TITLE + ", " + FONT_NAME + ", "
				+ "fontDefault" + ", "
				+ INSERT_TIME + ", " + UPDATE_TIME + ")" 
				+ " VALUES ('"
				+ "黑体" + "', " 
				+ "'" + "simhei.ttf" + "', "
				+ 1 + ", "
				+ System.currentTimeMillis() + ", "
				+ System.currentTimeMillis() + ");");			
	}	
	private static void upgradeDefaultFontSize(SQLiteDatabase db) {
		// Sets fontNo to 4 on every bookMark row of every book, the same value as the column added
		// by DATABASE_ADD_COLUMNS_NUM.
		db.execSQL("UPDATE " + "bookMark"
				+ " SET fontNo=4");
	}
}
