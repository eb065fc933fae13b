package com.elnoren.other.dao;

import com.elnoren.other.document.Book;

/**
 * The recent-reading records.
 */
public interface IRecentBookDao {

	/**
	 * Records the book's position (pageType, pageNo), fromType and extInfo, keyed by its ssid.
	 */
	void insertOrUpdate(Book book);

	/**
	 * Stores the book's page count.
	 */
	void updatePageNum(String ssid, int pageNum);
}
