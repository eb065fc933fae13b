/*
 * Stores and reads book metadata through a ContentResolver, addressing one book by appending its
 * ssid to a by-id URI and inserting through an all-books URI. Every write fills the same ten book
 * columns from a Book. Inserts and updates first run an existence query, so insertIfNotExist
 * writes only new ssids and update only touches existing ones. Two row mappers turn cursor rows
 * into Books, one with a subset of columns and one with all of them, and callers pick one for get.
 * Turning a cursor into a result in get and exist is left to the SqliteSupport helpers of the same
 * names.
 */
package com.elnoren.other.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.elnoren.core.dao.DefaultRowMapper;
import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.other.dao.DbDescription.T_Books;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * 数据访问对象
 * 
 */
@Singleton
public class SqliteBookDao extends SqliteSupport implements IBookDao{
	/**
	 * Injected by Guice. Every query and write in this class goes through it.
	 */
	@Inject
	protected ContentResolver contentResolver;

	/**
	 * Fills only id, title, author, type and path, so the other Book fields stay as a new Book has
	 * them.
	 */
	public static final RowMapper<Book> BOOK_SIMPLE_INFO_MAPPER = new DefaultRowMapper<Book>() {
		@Override
		public Book mapRow(Cursor cursor) throws SQLiteException {
			Book book = new Book();
			book.ssid = getInt(cursor, T_Books.SSID);
			book.title = getString(cursor, T_Books.TITLE);
			book.author = getString(cursor, T_Books.AUTHOR);
			book.author = getString(cursor, T_Books.AUTHOR);
			book.bookType = getInt(cursor, T_Books.BOOKTYPE);
			book.bookPath = getString(cursor, T_Books.BOOK_PATH);
			return book;
		}
	};

	/**
	 * Reads every T_Books column, so callers who need publisher, subject or page data must pass
	 * this mapper.
	 */
	public static final RowMapper<Book> BOOK_INFO_MAPPER = new DefaultRowMapper<Book>() {
		@Override
		public Book mapRow(Cursor cursor) throws SQLiteException {
			Book book = new Book();
			book.ssid = getInt(cursor, T_Books.SSID);
			book.title = getString(cursor, T_Books.TITLE);
			book.author = getString(cursor, T_Books.AUTHOR);
			book.publisher = getString(cursor, T_Books.PUBLISHER);
			book.publishdate = getString(cursor, T_Books.PUBLISHDATE);
			book.subject = getString(cursor, T_Books.SUBJECT);
			book.pageNum = getInt(cursor, T_Books.PAGENUM);
			book.startPage = getInt(cursor, T_Books.STARTPAGE);
			book.bookType = getInt(cursor, T_Books.BOOKTYPE);
			book.bookPath = getString(cursor, T_Books.BOOK_PATH);
			return book;
		}
	};
	
	/**
	 * Reports whether the by-id query yields at least one row. The finally block closes the cursor
	 * even if moveToNext throws.
	 */
	public boolean isExist(int ssid) {
		Uri uri = Uri.withAppendedPath(
				ConstantModule.BooksProviderModel_BOOK_BY_ID_URI,
				String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}

	@Override
	public boolean insertIfNotExist(Book book) {
		// An ssid that already exists makes this return false without writing. The return value
		// therefore says whether a row was added, not whether the book is stored.
		if (!isExist(book.ssid)) {
			ContentValues values = new ContentValues();
			values.put(T_Books.TITLE, book.title);
			values.put(T_Books.AUTHOR, book.author);
			values.put(T_Books.SUBJECT, book.subject);
			values.put(T_Books.PUBLISHER, book.publisher);
			values.put(T_Books.PUBLISHDATE, book.publishdate);
			// The caller's ssid is written into _id, so the new row can later be found through the
			// same by-id URI.
			values.put(T_Books.SSID, book.ssid);
			values.put(T_Books.PAGENUM, book.pageNum);
			values.put(T_Books.STARTPAGE, book.startPage);
			values.put(T_Books.BOOKTYPE, book.bookType);
			values.put(T_Books.BOOK_PATH, book.bookPath);
			try{
			contentResolver.insert(
					ConstantModule.BooksProviderModel_ALL_BOOKS_URI, values);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		return false;
	}

	@Override
	public Book get(final int ssid,final RowMapper<Book> rowmapper) {
		Uri uri = Uri.withAppendedPath(
				ConstantModule.BooksProviderModel_BOOK_BY_ID_URI,
				String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		
		return get(cursor,rowmapper);
	}

	@Override
	public boolean exist(final int ssid) {
		Uri uri = Uri.withAppendedPath(
				ConstantModule.BooksProviderModel_BOOK_BY_ID_URI,
				String.valueOf(ssid));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		
		return exist(cursor);
	}

	@Override
	public boolean delete(final int ssid) {
		Uri uri = Uri.withAppendedPath(
				ConstantModule.BooksProviderModel_BOOK_BY_ID_URI,
				String.valueOf(ssid));
		// True when the provider reports at least one deleted row, so an unknown ssid yields
		// false.
		return contentResolver.delete(uri, null, null) > 0;
	}

	@Override
	public boolean update(Book book) {
		// A missing ssid returns false, so update never creates a book; insertIfNotExist does
		// that.
		if(isExist(book.ssid)){
			ContentValues values = new ContentValues();
			values.put(T_Books.TITLE, book.title);
			values.put(T_Books.AUTHOR, book.author);
			values.put(T_Books.SUBJECT, book.subject);
			values.put(T_Books.PUBLISHER, book.publisher);
			values.put(T_Books.PUBLISHDATE, book.publishdate);
			values.put(T_Books.SSID, book.ssid);
			values.put(T_Books.PAGENUM, book.pageNum);
			values.put(T_Books.STARTPAGE, book.startPage);
			values.put(T_Books.BOOKTYPE, book.bookType);
			values.put(T_Books.BOOK_PATH, book.bookPath);
			try{
				Uri uri = Uri.withAppendedPath(
						ConstantModule.BooksProviderModel_BOOK_BY_ID_URI,
						String.valueOf(book.ssid));
				// The affected-row count is ignored, so true only means no
				// IllegalArgumentException was thrown.
				contentResolver.update(uri,values,null,null);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}
}
