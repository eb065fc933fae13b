/*
 * Checks the content providers and DAOs behind the shelf under Robolectric. Rows are stored
 * through the Guice-provided DAOs, then read or deleted through ContentResolver URIs from
 * ConstantModule and RecentProviderModel. The cursors' title columns are compared as
 * semicolon-joined strings.
 */
package com.belvoro.capitallib.bookshelf.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.document.Classify;
import com.elnoren.other.util.ConstantModule;
import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.application.RoboApplication;

@RunWith(RobolectricTestRunner.class)
public class BooksProviderTest {

	private ContentResolver resolver;
	private Injector injector;

	@Before
	public void app() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		injector = ((RoboApplication) RuntimeEnvironment.getApplication()).getInjector();
	}

	private void shelve(int ssid, String title, String classify) {
		// Only ssid, title and classify are set, and no file is written, since only stored rows
		// are checked.
		Book book = new Book();
		book.ssid = ssid;
		book.title = title;
		book.classify = classify;
		injector.getInstance(IShelfDao.class).insert(book);
	}

	private static String titles(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndexOrThrow("title"))).append(';');
		// The cursor is closed after the read, so each query result is used once.
		c.close();
		return sb.toString();
	}

	@Test
	public void shelvedBooksAreReadBackByTheConstantUris() {
		shelve(7, "Seven", null);
		shelve(8, "Eight", "c1");
		assertEquals(2, injector.getInstance(IShelfDao.class).getAllshelfbooks().size());
		// The selection passes through as given: classify=? with c1 finds Eight, and classify is
		// null finds Seven.
		assertEquals("Eight;", titles(resolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, "classify=?", new String[] { "c1" }, null)));
		assertEquals("Seven;", titles(resolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, "classify is null", null, null)));
		// The id appended to the book URI selects book 7 alone.
		assertEquals("Seven;", titles(resolver.query(Uri.withAppendedPath(ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI, "7"), null, null, null, null)));
	}

	@Test
	public void bookByIdDeletesOnlyThatBook() {
		shelve(1, "One", null);
		shelve(2, "Two", null);
		// The row goes by the id in the path: one row is deleted, and it is One even though the
		// selection names Two.
		assertEquals(1, resolver.delete(Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, "1"), "title=?", new String[] { "Two" }));
		assertEquals("Two;", titles(resolver.query(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, null, null, null, null)));
	}

	@Test
	public void recentsTopListsTheLatestReadBooksThatExist() throws Exception {
		shelve(1, "One", null);
		shelve(2, "Two", null);
		IRecentBookDao recents = injector.getInstance(IRecentBookDao.class);
		// Book 1 is read twice, the second time last; the 2 ms sleeps keep the records' times
		// apart so the order is fixed, and ssid 3 has no shelf book.
		for (int ssid : new int[] { 1, 2, 3, 1 }) {
			Book book = new Book();
			book.ssid = ssid;
			book.pageNo = 10 + ssid;
			recents.insertOrUpdate(book);
			Thread.sleep(2);
		}
		// TOP with 1 gives the single latest record, One.
		assertEquals("One;", titles(resolver.query(Uri.withAppendedPath(RecentProviderModel.RECENT_BOOKS_URI_TOP, "1"), null, null, null, null)));
		// Latest first, with 3 left out for having no shelf book: 1, then 3 skipped, then 2,
		// giving One;Two;.
		assertEquals("One;Two;", titles(resolver.query(RecentProviderModel.RECENT_BOOKS_URI, null, null, null, null)));
	}

	@Test
	public void recentByIdDeletesOnlyThatRecord() {
		shelve(1, "One", null);
		shelve(2, "Two", null);
		IRecentBookDao recents = injector.getInstance(IRecentBookDao.class);
		for (int ssid : new int[] { 1, 2 }) {
			Book book = new Book();
			book.ssid = ssid;
			recents.insertOrUpdate(book);
		}
		// Deleting by the ssid in the path removes one record and leaves Two.
		assertEquals(1, resolver.delete(Uri.withAppendedPath(RecentProviderModel.RECENT_BOOKS_URI, "1"), null, null));
		assertEquals("Two;", titles(resolver.query(RecentProviderModel.RECENT_BOOKS_URI, null, null, null, null)));
	}

	@Test
	public void classifiesFilterTheShelfAndGoByUuid() {
		IClassifyDao classifies = injector.getInstance(IClassifyDao.class);
		Classify novels = new Classify();
		novels.name = "Novels";
		classifies.insert(novels);
		// The uuid on the object after insert equals the one stored under its name.
		assertEquals(novels.uuid, classifies.getUUID("Novels"));
		shelve(5, "Five", novels.uuid);
		shelve(6, "Six", null);
		IShelfDao shelf = injector.getInstance(IShelfDao.class);
		assertEquals("Five", shelf.getBooksByClassify(novels.uuid, SqliteShelfDao.BOOK_INFO_MAPPER).get(0).title);
		assertEquals(1, shelf.getBooksByClassify(novels.uuid, SqliteShelfDao.BOOK_INFO_MAPPER).size());
		// Deleting by uuid reports true and removes the classify both by uuid and by name.
		assertEquals(true, classifies.delete(novels.uuid));
		assertNull(classifies.get(novels.uuid));
		assertFalse(classifies.isExist("Novels"));
	}
}
