/*
 * Manages shelf entries through a ContentResolver. Each entry links a book ssid to a classify
 * value, a completed flag, an order value and insert and update timestamps. insert first hands the
 * book to the injected book store so that its metadata row exists, then adds the shelf row. Reads
 * pick between two provider URI families by comparing the given mapper with
 * BOOK_SIMPLE_INFO_MAPPER: the _S URIs for that mapper and the plain ones otherwise, and the
 * mappers then read columns by position. Updates address one entry by appending the ssid to a
 * by-id URI, except changeClassify, which rewrites every entry that has a given classify.
 */
package com.elnoren.other.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.elnoren.core.dao.DefaultRowMapper;
import com.elnoren.core.dao.RowMapper;
import com.elnoren.core.dao.SqliteSupport;
import com.elnoren.core.util.StringUtil;
import com.elnoren.other.dao.DbDescription.T_Books;
import com.elnoren.other.dao.DbDescription.T_Shelf;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * 数据访问对象
 *
 */
@Singleton
public class SqliteShelfDao extends SqliteSupport implements IShelfDao {

    /**
     * Injected by Guice. All provider access in this class goes through it.
     */
    @Inject
    protected ContentResolver contentResolver;
    /**
     * Used only by insert, to ensure the book row exists before its shelf row is added.
     */
    @Inject
    IBookDao bookDao;

    /**
     * The shelf's _id is qualified with its table name because t_books also names its key _id.
     */
    public static final String[] BOOK_SIMPLE_INFO_COLS = {
            T_Shelf.TABLE_NAME + "." + T_Shelf.SSID,
            T_Shelf.DOWNLOAD_COMPLETED,
            T_Shelf.CLASSIFY

    };

    /**
     * Reads by position rather than by name. It relies on the rows returned by the _S URIs, which
     * the read methods choose for this mapper, having ssid, completed, classify and path in
     * columns 0 to 3.
     */
    public static final RowMapper<Book> BOOK_SIMPLE_INFO_MAPPER = new DefaultRowMapper<Book>() {
        @Override
        public Book mapRow(Cursor cursor) throws SQLiteException {
            Book book = new Book();
            book.ssid = cursor.getInt(0);
            book.completed = cursor.getInt(1);
            book.classify = cursor.getString(2);
            book.bookPath = cursor.getString(3);
            return book;
        }
    };

    /**
     * The positions here match the indices BOOK_INFO_MAPPER reads: 0 is the ssid, 3 is bookType, 5
     * is completed and 7 is orderBy.
     */
    public static final String[] BOOK_INFO_COLS = {
            T_Shelf.TABLE_NAME + "." + T_Shelf.SSID,
            T_Books.TITLE,
            T_Books.AUTHOR,
            T_Books.BOOKTYPE,
            T_Books.BOOK_PATH,
            T_Shelf.DOWNLOAD_COMPLETED,
            T_Shelf.CLASSIFY,
            T_Shelf.ORDER
    };
    public static final RowMapper<Book> BOOK_INFO_MAPPER = new DefaultRowMapper<Book>() {
        @Override
        public Book mapRow(Cursor cursor) throws SQLiteException {
            Book book = new Book();
            book.ssid = cursor.getInt(0);
            book.title = cursor.getString(1);
            book.author = cursor.getString(2);
            book.bookType = cursor.getInt(3);
            book.bookPath = cursor.getString(4);
            book.completed = cursor.getInt(5);
            book.classify = cursor.getString(6);
            // Both order fields start from the same stored value.
            book.orderBy = book.newOrderBy = cursor.getInt(7);
            return book;
        }
    };

    @Override
    public boolean isExist(int ssid) {
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));

        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean insert(Book book) {
        // The result is ignored. A book that is already stored keeps its metadata row unchanged,
        // and the shelf row is still added.
        bookDao.insertIfNotExist(book);
        ContentValues values = new ContentValues();
        values.put(T_Shelf.CLASSIFY, book.classify);
        values.put(T_Shelf.SSID, book.ssid);
        values.put(T_Shelf.DOWNLOAD_COMPLETED, book.completed);
        // One timestamp feeds both columns, so a new entry has insertTime equal to updateTime.
        long time = System.currentTimeMillis();
        values.put(T_Shelf.INSERTTIME, time);
        values.put(T_Shelf.UPDATETIME, time);
        try {
            // An IllegalArgumentException from the resolver is printed and reported as false.
            // Other exceptions propagate.
            contentResolver.insert(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, values);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean delete(int ssid) {
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        // Removes only the shelf entry; the book's metadata row written by insert stays in place.
        return contentResolver.delete(uri, null, null) > 0;
    }

    @Override
    public void updateClassify(final int ssid, final String classify) {
        ContentValues values = new ContentValues();
        values.put(T_Shelf.CLASSIFY, classify);
        // Moving a book also refreshes updateTime, which puts it first under
        // UPDATE_LASTEST_SORT_ORDER.
        values.put(T_Shelf.UPDATETIME, System.currentTimeMillis());
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        contentResolver.update(uri, values, null, null);
    }

    @Override
    public void changeClassify(String oldPK, String newPK) {
        ContentValues values = new ContentValues();
        values.put(T_Shelf.CLASSIFY, newPK);
        values.put(T_Shelf.UPDATETIME, System.currentTimeMillis());
        // oldPK is bound as a selection argument, so every row with that classify moves to newPK
        // in one update. With no matching rows, nothing changes.
        contentResolver.update(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, values, T_Shelf.CLASSIFY + "=?", new String[]{oldPK});
    }

    @Override
    public void updateCompletedFlag(final int ssid) {
        ContentValues values = new ContentValues();
        // Sets the flag to 1 and, unlike the classify and order updates, leaves updateTime
        // unchanged.
        values.put(T_Shelf.DOWNLOAD_COMPLETED, 1);
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        contentResolver.update(uri, values, null, null);
    }

    @Override
    public List<Book> getBooksByClassify(String classify,
                                         RowMapper<Book> mapper) {
        // The check compares references: only this exact BOOK_SIMPLE_INFO_MAPPER instance selects
        // the _S URI. Any other mapper, including SqliteBookDao's mappers, gets the plain URI.
        Uri uri = mapper == BOOK_SIMPLE_INFO_MAPPER ? ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S : ConstantModule.ShlefProviderModel_ALL_BOOKS_URI;
        // The classify value is bound as an argument, and results come back with the highest
        // orderBy first.
        Cursor cursor = contentResolver.query(uri, null, T_Shelf.CLASSIFY + "=?", new String[]{classify}, T_Shelf.DEFAULT_SORT_ORDER);
        return query(cursor, mapper);
    }

    @Override
    public List<Book> getBooksInClassifies(final String[] classify,
                                           RowMapper<Book> mapper) {
        Uri uri = mapper == BOOK_SIMPLE_INFO_MAPPER ? ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S : ConstantModule.ShlefProviderModel_ALL_BOOKS_URI;
        // Each array element is pasted as written into the IN list without selection arguments, so
        // string values must already be in SQL literal form. For example, {"'a'","'b'"} gives
        // "classify in ('a','b')".
        Cursor cursor = contentResolver.query(uri, null, T_Shelf.CLASSIFY + " in (" + StringUtil.join(classify, ",") + ")", null, T_Shelf.DEFAULT_SORT_ORDER);
        return query(cursor, mapper);
    }

    @Override
    public Book get(int ssid, RowMapper<Book> mapper) {
        // Uses the same mapper-based URI choice as the list queries, applied to a single ssid.
        Uri uri = Uri.withAppendedPath(
                mapper == BOOK_SIMPLE_INFO_MAPPER ? ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S : ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI,
                String.valueOf(ssid));
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        return get(cursor, mapper);
    }

    @Override
    public List<Book> getAllshelfbooks() {
        // There is no selection or sort order, so every shelf entry comes back in provider order,
        // always mapped with the full BOOK_INFO_MAPPER.
        Cursor cursor = contentResolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI,
                null, null, null,
                null);
        return query(cursor, SqliteShelfDao.BOOK_INFO_MAPPER);
    }


    @Override
    public void updateCompletedFlag(final int ssid, final int completed) {
        ContentValues values = new ContentValues();
        // Writes the given value as is and leaves updateTime unchanged.
        values.put(T_Shelf.DOWNLOAD_COMPLETED, completed);
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        contentResolver.update(uri, values, null, null);
    }

    @Override
    public void updateLastestTime(final int ssid) {
        String updateTimeString = new StringBuilder(System.currentTimeMillis() + "").toString();
        Log.v("wsg", "updateTimeString == " + updateTimeString);
        ContentValues values = new ContentValues();
        // Stores the current millisecond time as a decimal string, for example "1700000000000".
        values.put(T_Shelf.UPDATETIME, updateTimeString);
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        contentResolver.update(uri, values, null, null);
    }

    @Override
    public void updateOrder(final int ssid, final int sort) {
        ContentValues values = new ContentValues();
        // Stores the order as its decimal string, so a sort of 5 becomes "5", and refreshes
        // updateTime along with it.
        values.put(T_Shelf.ORDER, new StringBuilder(sort + "").toString());
        values.put(T_Shelf.UPDATETIME, System.currentTimeMillis());
        Uri uri = Uri.withAppendedPath(
                ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI_S,
                String.valueOf(ssid));
        contentResolver.update(uri, values, null, null);
    }

}
