/*
 * Declares the shelf store, which files books, keyed by an int ssid, under a classify value. It
 * tracks each book's completion flag, display order and last update time, and reads books back
 * singly, by one or several classify values, or all at once. Reads that take a RowMapper let the
 * caller choose how much of each row becomes a Book.
 */
package com.elnoren.other.dao;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.other.document.Book;

import java.util.List;

/**
 * 数据访问对象
 * 
 */
public interface IShelfDao {

	public boolean isExist(int ssid);

	public boolean insert(Book book);

	public boolean delete(int ssid);

	public void changeClassify(String oldPK, String newPK);

	/**
	 * 更新classify
	 * @param sssid
	 * @param classify
	 */
	public void updateClassify(final int sssid, final String classify);

	/**
	 * 更新completed
	 * @param ssid
	 */
	public void updateCompletedFlag(final int ssid, final int completed);
	
	/**
	 * 更新completed
	 * @param ssid
	 */
	public void updateCompletedFlag(final int ssid);

	public List<Book> getBooksByClassify(String classify, RowMapper<Book> mapper);

	public List<Book> getBooksInClassifies(final String[] classify, final RowMapper<Book> mapper);
	
	public Book get(int ssid, RowMapper<Book> mapper);

	public void updateLastestTime(final int ssid);
	
	public void updateOrder(final int ssid,final int sort);
	
	public List<Book> getAllshelfbooks();
}
