/*
 * Keeps one recent-reading row per book ssid through the ContentResolver. insertOrUpdate tries an
 * update keyed by SSID first and inserts only when no row changed. updatePageNum writes a page
 * count through a separate pages URI.
 */
package com.belvoro.capitallib.bookshelf.dao;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.other.dao.DbDescription.T_Books;
import com.elnoren.other.dao.DbDescription.T_Recent;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.document.Book;
import com.google.inject.Inject;

/**
 * Recent-reading records through the provider's recents URIs.
 */
public class RecentBookDao extends SqliteSupport implements IRecentBookDao {

	@Inject
	protected ContentResolver contentResolver;

	@Override
	public void insertOrUpdate(Book book) {
		ContentValues values = new ContentValues();
		values.put(T_Recent.PageType, book.pageType);
		values.put(T_Recent.PageNo, book.pageNo);
		values.put(T_Recent.FromType, book.fromType);
		values.put(T_Recent.ExtInfo, book.extInfo);
		long time = System.currentTimeMillis();
		values.put(T_Recent.UpdateTime, time);
		String[] ssid = { String.valueOf(book.ssid) };
		// A return of 0 means no row has this ssid, so the same values plus SSID and InsertTime
		// are inserted. An existing row keeps its first InsertTime while UpdateTime moves to time.
		if (contentResolver.update(RecentProviderModel.RECENT_BOOKS_URI, values, T_Recent.SSID + "=?", ssid) == 0) {
			values.put(T_Recent.SSID, book.ssid);
			values.put(T_Recent.InsertTime, time);
			contentResolver.insert(RecentProviderModel.RECENT_BOOKS_URI, values);
		}
	}

	@Override
	public void updatePageNum(String ssid, int pageNum) {
		ContentValues values = new ContentValues();
		values.put(T_Books.PAGENUM, pageNum);
		// Uses T_Books column names against the pages URI, not T_Recent ones.
		contentResolver.update(RecentProviderModel.RECENT_BOOKS_URI_PAGES, values, T_Books.SSID + "=?", new String[] { ssid });
	}
}
