/*
 * Holds the database file name, the schema version numbers and, in nested holder classes, the
 * table and column names that the data access objects use to build content values, selections and
 * sort orders. None of the classes can be instantiated, and each exposes only string and int
 * constants. CURRENT_VERSION points at the newest of the four version numbers, so adding a schema
 * version means adding a constant and repointing it.
 */
package com.elnoren.other.dao;

import android.provider.BaseColumns;

/**
 * 创建数据库表就类映射工具
 *
 * 
 */
public final class DbDescription{
	public final static String DBName ="ssreader_db_sqlite.sqlite";
	public static final int VERSION_1_0 = 1; //版本1
	public static final int VERSION_1_1 = 2; //版本1.1
	public static final int VERSION_2_0 = 3; //版本2.0
	public static final int VERSION_2_0_1 = 4; //版本2.0.1
	/**
	 * Currently equals VERSION_2_0_1, which is 4. The version numbers rise by one per release,
	 * from 1 up to 4.
	 */
	public static final int CURRENT_VERSION = VERSION_2_0_1; 
	
	private DbDescription() {
	}
	
	/*
	 *书籍库表结构
	 */
	public static final class T_Books implements BaseColumns {
		public static final String TABLE_NAME = "t_books";
		/**
		 * Same name as BaseColumns._ID, "_id", so the book's ssid is also the row key that by-id
		 * URIs address.
		 */
		public static final String SSID = "_id";
		public static final String TITLE = "title";
		public static final String AUTHOR = "author";
		public static final String PUBLISHDATE = "publishdate";
		public static final String PUBLISHER = "publisher";
		public static final String SUBJECT = "subject";
		public static final String PAGENUM = "pageNum";
		public static final String STARTPAGE = "startPage";
		public static final String BOOKTYPE = "bookType";
		public static final String BOOK_PATH = "bookPath";
		
		private T_Books() {
		}
	}
	/**
	 * 书架表结构
	 */
	public static final class T_Shelf implements BaseColumns {
		public static final String TABLE_NAME = "t_shelf";
		/**
		 * Also "_id". SqliteShelfDao's column lists write it as t_shelf._id, which keeps it
		 * distinct from t_books._id when both tables' columns appear together.
		 */
		public static final String SSID = "_id";
		/**
		 * Sorts higher orderBy values first. This is the order used when shelf books are listed by
		 * classify.
		 */
		public static final String DEFAULT_SORT_ORDER = "orderBy desc";
		/**
		 * Puts the most recently updated entry first, where updateTime holds millisecond
		 * timestamps.
		 */
		public static final String UPDATE_LASTEST_SORT_ORDER = "updateTime desc"; 
		public static final String CLASSIFY = "classify";
		public static final String ORDER = "orderBy";
		public static final String INSERTTIME = "insertTime";
		public static final String UPDATETIME = "updateTime";
		/**
		 * Download completion flag. updateCompletedFlag(ssid) writes 1 here.
		 */
		public static final String DOWNLOAD_COMPLETED = "completed";
		
		private T_Shelf() {
		}
	}
	/**
	 * 分类表结构
	 */
	public static final class T_Classifys  implements BaseColumns {
		public static final String TABLE_NAME = "t_classifys";
		/**
		 * Has no direction, so SQL sorts ascending and the oldest insertTime comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = "insertTime";
		public static final String NAME = "name";
		public static final String UUID = "uuid";
		public static final String ORDER = "orderBy";
		public static final String INSERTTIME = "insertTime";
		public static final String UPDATETIME = "updateTime";
		
		private T_Classifys() {
		}
	}
	/**
	 * 最近阅读内容表
	 *
	 */
	public static final class T_Recent {
		public static final String TABLE_NAME = "t_recent";
		/**
		 * Unlike the other tables, this holder does not implement BaseColumns and uses an "ssid"
		 * column rather than "_id".
		 */
		public static final String SSID = "ssid";
		public static final String PageType = "pageType";
		public static final String PageNo = "pageNo";
		public static final String FromType = "fromType";
		public static final String UpdateTime = "updateTime";
		public static final String ExtInfo = "extInfo";
		public static final String InsertTime = "insertTime";
		
		private T_Recent(){
			
		}
	}
}
