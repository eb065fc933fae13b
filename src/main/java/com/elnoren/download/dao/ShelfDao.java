package com.elnoren.download.dao;

import com.elnoren.other.dao.SqliteShelfDao;
import com.google.inject.Singleton;

/**
 * The shelf DAO that the application binds; SqliteShelfDao does the work.
 */
@Singleton
public class ShelfDao extends SqliteShelfDao {
}
