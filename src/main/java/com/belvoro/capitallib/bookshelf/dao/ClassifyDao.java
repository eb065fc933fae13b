package com.belvoro.capitallib.bookshelf.dao;

/**
 * The classify DAO that the application binds; SqliteClassifyDao does the work.
 */
public class ClassifyDao extends SqliteClassifyDao {
}
