package com.belvoro.capitallib.bookshelf.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elnoren.other.util.ConstantModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BooksProviderTest {

	private ContentResolver resolver;

	@Before
	public void createProvider() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.getType(Uri.parse("content://com.belvoro.xajd.dao/books"));
	}

	private void addBook(int ssid, String title, String classify) {
		ContentValues book = new ContentValues();
		book.put("_id", ssid);
		book.put("title", title);
		resolver.insert(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, book);
		ContentValues shelf = new ContentValues();
		shelf.put("_id", ssid);
		shelf.put("completed", 1);
		shelf.put("classify", classify);
		resolver.insert(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI_S, shelf);
	}

	private static String titles(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndexOrThrow("title"))).append(';');
		c.close();
		return sb.toString();
	}

	@Test
	public void shelfBooksAreReadBackWithTheirTitles() {
		addBook(7, "Seven", null);
		addBook(8, "Eight", "c1");
		assertEquals(2, titles(resolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, null, null, null)).split(";").length);
		assertEquals("Eight;", titles(resolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, "classify=?", new String[] { "c1" }, null)));
		assertEquals("Seven;", titles(resolver.query(ConstantModule.ShlefProviderModel_ALL_BOOKS_URI, null, "classify is null", null, null)));
		assertEquals("Seven;", titles(resolver.query(Uri.withAppendedPath(ConstantModule.ShlefProviderModel_BOOK_BY_ID_URI, "7"), null, null, null, null)));
	}

	@Test
	public void bookByIdDeletesOnlyThatBook() {
		addBook(1, "One", null);
		addBook(2, "Two", null);
		assertEquals(1, resolver.delete(Uri.withAppendedPath(ConstantModule.BooksProviderModel_BOOK_BY_ID_URI, "1"), "title=?", new String[] { "Two" }));
		assertEquals("Two;", titles(resolver.query(ConstantModule.BooksProviderModel_ALL_BOOKS_URI, null, null, null, null)));
	}

	@Test
	public void recentsTopListsTheLatestReadBooksThatExist() {
		addBook(1, "One", null);
		addBook(2, "Two", null);
		for (int ssid : new int[] { 1, 2, 3 }) {
			ContentValues recent = new ContentValues();
			recent.put("ssid", ssid);
			recent.put("updateTime", ssid);
			resolver.insert(RecentProviderModel.RECENT_BOOKS_URI, recent);
		}
		assertEquals("Two;", titles(resolver.query(Uri.withAppendedPath(RecentProviderModel.RECENT_BOOKS_URI_TOP, "1"), null, null, null, null)));
		assertEquals("Two;One;", titles(resolver.query(RecentProviderModel.RECENT_BOOKS_URI, null, null, null, null)));
	}

	@Test
	public void classifyIsFoundByNameAndDeletedByUuid() {
		ContentValues c = new ContentValues();
		c.put("name", "Novels");
		c.put("uuid", "u-1");
		resolver.insert(ClassifiesProviderModel.ALL_CLASSIFYS_URI, c);
		Cursor uuid = resolver.query(ClassifiesProviderModel.SINGLE_UUID_URI, new String[] { "uuid" }, "name=?", new String[] { "Novels" }, null);
		assertTrue(uuid.moveToFirst());
		assertEquals("u-1", uuid.getString(0));
		assertEquals(1, resolver.delete(Uri.withAppendedPath(ClassifiesProviderModel.CLASSIFY_BY_ID_URI, "u-1"), null, null));
		assertFalse(resolver.query(ClassifiesProviderModel.ALL_CLASSIFYS_URI, null, null, null, null).moveToFirst());
	}
}
