package com.elnoren.other.dao;

import com.elnoren.core.dao.RowMapper;
import com.elnoren.other.document.Book;

/**
 * 数据访问对象
 * 
 */
public interface IBookDao{
	/**
	 * True only if a new row was written; an ssid that is already stored keeps its old row
	 * unchanged.
	 */
	public boolean insertIfNotExist(Book book);

	/**
	 * 获取
	 * 
	 * @param ssid
	 * @param rowmapper
	 *            对应的RowMapper
	 * @return
	 */
	public Book get(final int ssid,final RowMapper<Book> rowmapper);
	
	/**
	 * 判断ssid是否存在
	 * 
	 * @param ssid
	 * @return
	 */
	public boolean exist(final int ssid);
	
	/**
	 * 根据id删除数据
	 * 
	 * @param ssid
	 * @return
	 */
	public boolean delete(final int ssid);

	/**
	 * 更新数据
	 * 
	 * @param book
	 * @return
	 */
	public boolean update(final Book book);
}
