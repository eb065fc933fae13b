/*
 * Declares a store of classify records keyed by a string id: existence check, insert, delete,
 * lookup by uuid, an update from an original to a new value, name-to-uuid lookup and a full
 * listing.
 */
package com.elnoren.other.dao;

import com.elnoren.other.document.Classify;

import java.util.List;

/**
 * 数据访问对象
 * 
 */
public interface IClassifyDao {

	public boolean isExist(String ssid);

	public boolean insert(Classify classify);

	public boolean delete(String ssid);

	public boolean insertIfNotExist(Classify classify);

	public Classify get(String uuid);

	public boolean update(String orig , String n);
	
	public String getUUID(String name);

	/**
	 * 全体分类的列表
	 */
	public List<Classify> getCatalogs();

}
