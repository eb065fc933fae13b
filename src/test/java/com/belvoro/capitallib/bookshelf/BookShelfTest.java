/*
 * Drives the book shelf screen end to end under Robolectric. Each test stores books, classifies
 * and recent records through the DAOs of the application's Guice injector, opens the shelf through
 * the login screen's shelf button, and works it with ShelfDriver. It then checks both what the
 * screen shows and what the DAOs and the book files hold afterwards. app() must run first, since
 * shelve, classify and openShelf all use the injector and login screen it sets. The stored order
 * of books is not fixed, so two-book checks accept either order.
 */
package com.belvoro.capitallib.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.bookView;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.menu;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.settle;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.titles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvoro.capitallib.R;
import com.belvoro.xajd.AppDriver;
import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.download.util.DownloadingXmlParser;
import com.elnoren.other.dao.IBookDao;
import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.dao.IRecentBookDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.document.Classify;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.util.Util;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import roboguice.application.RoboApplication;
import standin.StandInServer;

/**
 * The shelf as LoginActivity's shelf button opens it, on its own, with books put there through
 * the app's DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

	/**
	 * The application's own injector; the DAOs used for setup and for the checks come from it.
	 */
	private Injector injector;
	private Activity login;

	@Before
	public void app() {
		injector = ((RoboApplication) RuntimeEnvironment.getApplication()).getInjector();
		login = AppDriver.launch();
	}

	/** A downloaded book (its file written) on the shelf in the classify. */
	private Book shelve(int ssid, String title, String classify) throws IOException {
		Book book = new Book();
		book.ssid = ssid;
		book.title = title;
		book.author = "A" + ssid;
		book.classify = classify;
		// completed 1 marks a finished book; the download test starts from 2 and waits for it to
		// turn 1.
		book.completed = 1;
		injector.getInstance(IShelfDao.class).insert(book);
		// An empty file at the book's path is enough for the shelf to treat the book as
		// downloaded; opensADownloadedBook deletes it to get the opposite case, and the parent
		// folder is made first since FileOutputStream creates no directories.
		File file = Util.getBookFile(book);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return book;
	}

	private Classify classify(String name) {
		// The returned object's uuid is the one stored, so books can be shelved into it and DAO
		// records compared with it.
		Classify c = new Classify();
		c.name = name;
		injector.getInstance(IClassifyDao.class).insert(c);
		return c;
	}

	private ActivityController<BookShelf> openShelf() {
		// The user's way in: the shelf button must start exactly BookShelf, and that same intent
		// then builds the activity through setup(), which creates, starts and resumes it.
		login.findViewById(R.id.btnBookShelf).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(BookShelf.class.getName(), intent.getComponent().getClassName());
		ActivityController<BookShelf> shelf = Robolectric.buildActivity(BookShelf.class, intent).setup();
		AppDriver.waitFor("the shelf", () -> true);
		return shelf;
	}

	@Test
	public void listsTheBooksAsAGridOrAListAndKeepsTheStyle() throws Exception {
		shelve(1, "One", null);
		shelve(2, "Two", null);
		ActivityController<BookShelf> shelf = openShelf();
		// Both unclassified books show in the grid style; the message argument is the actual
		// titles, so a failure prints them.
		assertTrue(titles(shelf.get()), titles(shelf.get()).matches("grid:(One;Two;|Two;One;)"));
		ToggleButton style = (ToggleButton) shelf.get().findViewById(R.id.btnBooklist);
		// The switch to the list style runs as a flip, so the test waits until the list holds both
		// books.
		style.performClick();
		AppDriver.waitFor("the list", () -> titles(shelf.get()).matches("list:(One;Two;|Two;One;)"));
		style.performClick(); // refused while the flip runs
		// The button staying checked and the list staying shown prove the second click changed
		// nothing.
		assertTrue(style.isChecked());
		assertTrue(titles(shelf.get()).startsWith("list:"));
		// The first shelf is destroyed before reopening, so the list style found on the new one
		// must come from stored state.
		shelf.pause().stop().destroy();

		ActivityController<BookShelf> again = openShelf();
		assertTrue(titles(again.get()), titles(again.get()).startsWith("list:"));
	}

	@Test
	public void opensADownloadedBookInTheReader() throws Exception {
		shelve(3, "Three", null);
		Book missing = shelve(4, "Four", null);
		// Book 4 stays on the shelf with its file gone, so tapping it must start nothing.
		Util.getBookFile(missing).delete();
		BookShelf shelf = openShelf().get();
		bookView(shelf, "Four").performClick();
		assertNull(shadowOf(shelf).getNextStartedActivity());
		bookView(shelf, "Three").performClick();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		// The reader is reached by an action string and gets the ssid, fromType 0 and the Book
		// itself as a Serializable extra.
		assertEquals("com.elnoren.reader.ReaderEx", reader.getAction());
		assertEquals(3, reader.getIntExtra("ssid", 0));
		assertEquals(0, reader.getIntExtra("fromType", -1));
		assertEquals("Three", ((Book) reader.getSerializableExtra("bookInfo")).title);
	}

	private static ListView classifyList(Activity shelf) {
		return (ListView) shelf.findViewById(R.id.classifylist);
	}

	private static String classifies(Activity shelf) {
		ListView list = classifyList(shelf);
		StringBuilder s = new StringBuilder();
		// Row 0 is written as default whatever its item, so one user classify reads
		// default;Novels;.
		for (int i = 0; i < list.getCount(); i++)
			s.append(i == 0 ? "default" : list.getItemAtPosition(i)).append(';');
		return s.toString();
	}

	private static void longPress(ListView list, int position) {
		// Calls the listener directly instead of simulating a touch; getChildAt(position) is that
		// row only while the list shows from row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's results and animations run before the caller checks anything.
		settle();
	}

	private static void pickClassify(Activity shelf, int position) {
		shelf.findViewById(R.id.btnClassify).performClick();
		settle();
		classifyList(shelf).performItemClick(null, position, position);
		settle();
	}

	@Test
	public void classifiesAreAddedRenamedPickedAndRemoved() throws Exception {
		shelve(5, "Five", null);
		BookShelf shelf = openShelf().get();
		// Opens the classify panel holding the list, the editor and the add and save buttons.
		shelf.findViewById(R.id.btnClassify).performClick();
		settle();
		EditText editor = (EditText) shelf.findViewById(R.id.editor);
		editor.setText("Novels");
		shelf.findViewById(R.id.addBtn).performClick();
		assertEquals("default;Novels;", classifies(shelf));

		// A long press on a user row loads its name into the same editor, and saveBtn then renames
		// that row in place.
		longPress(classifyList(shelf), 1);
		assertEquals("Novels", editor.getText().toString());
		editor.setText("Stories");
		shelf.findViewById(R.id.saveBtn).performClick();
		assertEquals("default;Stories;", classifies(shelf));
		// The uuid is found by the new name, and book 6 goes into that classify through the DAO,
		// not the screen.
		String uuid = injector.getInstance(IClassifyDao.class).getUUID("Stories");
		shelve(6, "Six", uuid);

		// Picking the row closes the panel, narrows the grid to that classify's one book and puts
		// its name on the button.
		classifyList(shelf).performItemClick(null, 1, 1);
		settle();
		assertFalse(classifyList(shelf).isShown());
		assertEquals("grid:Six;", titles(shelf));
		assertEquals("Stories", ((TextView) shelf.findViewById(R.id.btnClassify)).getText().toString());

		// Removing the shown classify leaves only the default row and drops it from the DAO, yet
		// Five and Six both show, so Six was not deleted with its classify.
		removeClassify(shelf);
		assertEquals("default;", classifies(shelf));
		assertNull(injector.getInstance(IClassifyDao.class).get(uuid));
		assertTrue(titles(shelf), titles(shelf).matches("grid:(Five;Six;|Six;Five;)"));

		// Poems is made through the DAO and is now the only user classify, so removeClassify's row
		// 1 is Poems; afterwards Five, Six and Fifteen all show.
		shelve(15, "Fifteen", classify("Poems").uuid);
		removeClassify(shelf); // while the default classify shows, its books come to it
		assertEquals(3, titles(shelf).split(";").length);
	}

	/** Removes the first of the user's classifies through its pop-up. */
	private static void removeClassify(Activity shelf) {
		shelf.findViewById(R.id.btnClassify).performClick();
		settle();
		// Row 1 is the first user classify; its long press shows the del_btn pressed next, and
		// confirm accepts the dialog that follows.
		longPress(classifyList(shelf), 1);
		shelf.findViewById(R.id.del_btn).performClick();
		confirm();
	}

	@Test
	public void editModeMovesAndDeletesTheSelectedBooks() throws Exception {
		// Novels exists before the shelf opens, so the move list shows it at row 1.
		Classify novels = classify("Novels");
		shelve(7, "Seven", null);
		Book eight = shelve(8, "Eight", null);
		Book nine = shelve(9, "Nine", null);
		BookShelf shelf = openShelf().get();
		shelf.findViewById(R.id.editBtn).performClick();
		settle();
		// In edit mode a click selects the book instead of opening it.
		bookView(shelf, "Seven").performClick();
		assertTrue(bookView(shelf, "Seven").isSelected());
		shelf.findViewById(R.id.moveTo).performClick();
		settle();
		classifyList(shelf).performItemClick(null, 1, 1);
		settle();
		// Moving switches the shelf to the target classify, so only Seven shows, and its stored
		// record carries the Novels uuid.
		assertEquals("grid:Seven;", titles(shelf));
		assertEquals(novels.uuid, injector.getInstance(IShelfDao.class).get(7, SqliteShelfDao.BOOK_INFO_MAPPER).classify);

		pickClassify(shelf, 0);
		// Back in the default classify, Eight and Nine remain.
		assertEquals(2, titles(shelf).split(";").length);
		// Select all gives Eight and Nine, Nine's click unselects it, and the two inverses cancel
		// out, so only Eight is selected when delete is pressed.
		shelf.findViewById(R.id.selectAll).performClick();
		bookView(shelf, "Nine").performClick();
		shelf.findViewById(R.id.inverse).performClick();
		shelf.findViewById(R.id.inverse).performClick();
		shelf.findViewById(R.id.delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cbWithDeleteLocalBook)).setChecked(true);
		confirm();
		assertEquals("grid:Nine;", titles(shelf));
		assertFalse(injector.getInstance(IShelfDao.class).isExist(8));
		AppDriver.waitFor("the deleted book's file to go", () -> !Util.getBookFile(eight).exists());
		assertTrue(Util.getBookFile(nine).exists());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theBookMenuShowsDetailsMovesAndDeletesTheBook() throws Exception {
		// Built by hand instead of with shelve so that the page count and book type, which the
		// details dialog shows, are set.
		Book ten = new Book();
		ten.ssid = 10;
		ten.title = "Ten";
		ten.author = "Tian";
		ten.pageNum = 120;
		ten.bookType = 2;
		ten.completed = 1;
		injector.getInstance(IShelfDao.class).insert(ten);
		// dl.temp sits beside the book file; with the local-file box left unchecked, deleting the
		// book must remove this cache but keep the book file.
		File file = Util.getBookFile(ten), temp = new File(file.getParentFile(), "dl.temp");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		new FileOutputStream(temp).close();
		BookShelf shelf = openShelf().get();
		menu(bookView(shelf, "Ten"), "详细信息");
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("Ten", text(detail, R.id.book_name_detail));
		assertEquals("Tian", text(detail, R.id.author_detail));
		assertEquals("120", text(detail, R.id.total_pages_detail));
		// bookType 2 must be shown as pdf.
		assertEquals("pdf", text(detail, R.id.book_type_detail));
		assertEquals(file.getAbsolutePath(), text(detail, R.id.file_path_detail));

		Classify novels = classify("Novels");
		// The menu's move item opens the same classify list, where row 1 is Novels.
		menu(bookView(shelf, "Ten"), "移动到分类");
		classifyList(shelf).performItemClick(null, 1, 1);
		settle();
		assertEquals("grid:Ten;", titles(shelf));
		assertEquals(novels.uuid, injector.getInstance(IShelfDao.class).get(10, SqliteShelfDao.BOOK_INFO_MAPPER).classify);

		menu(bookView(shelf, "Ten"), "删除");
		// The confirm text quotes the title; confirming removes the book's record from IBookDao as
		// well as from the grid.
		assertEquals("确定删除《Ten》吗？", text(ShadowDialog.getLatestDialog(), R.id.tvDeleteBookName));
		confirm();
		assertEquals("grid:", titles(shelf));
		assertFalse(injector.getInstance(IBookDao.class).exist(10));
		AppDriver.waitFor("the download cache to go", () -> !temp.exists());
		assertTrue(file.exists());
	}

	private static void search(Activity shelf, String kw) {
		// btnSearch reveals the search bar and btnSearchbar submits it; settle lets the bar hide.
		shelf.findViewById(R.id.btnSearch).performClick();
		((EditText) shelf.findViewById(R.id.editSearchBar)).setText(kw);
		shelf.findViewById(R.id.btnSearchbar).performClick();
		settle();
	}

	@Test
	public void searchMatchesTitlesInEveryClassify() throws Exception {
		shelve(11, "Red Sea", null);
		// Red Moon sits in another classify, so finding it shows the search spans every classify,
		// not only the shown one.
		shelve(12, "Red Moon", "other");
		shelve(13, "Blue", null);
		BookShelf shelf = openShelf().get();
		search(shelf, "Red");
		assertFalse(shelf.findViewById(R.id.editSearchBar).isShown());
		String found = titles(shelf);
		assertTrue(found, found.matches("grid:(Red Sea;Red Moon;|Red Moon;Red Sea;)"));
		// A percent sign must not act as a wildcard: the shown titles stay the Red pair instead of
		// growing to all three books.
		search(shelf, "%");
		assertEquals(found, titles(shelf));
	}

	@Test
	public void theRecentListOpensTheBooksReadLately() throws Exception {
		Book book = shelve(14, "Fourteen", null);
		// pageNo 7 is the reading position and updatePageNum sets the total of 30; together they
		// give the row's 已读 7/30 页 label.
		book.pageNo = 7;
		injector.getInstance(IRecentBookDao.class).insertOrUpdate(book);
		injector.getInstance(IRecentBookDao.class).updatePageNum("14", 30);
		BookShelf shelf = openShelf().get();
		shelf.findViewById(R.id.btnRecent).performClick();
		// AppDriver.next returns the activity the shelf has just started.
		Activity recent = AppDriver.next(shelf);
		String text = host.Start.visibleText(recent);
		assertTrue(text, text.contains("Fourteen") && text.contains("已读 7/30 页"));
		ListView list = (ListView) recent.findViewById(R.id.lvNewReadBook);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reader = shadowOf(recent).getNextStartedActivity();
		assertEquals(14, reader.getIntExtra("ssid", 0));
		assertEquals(0, reader.getIntExtra("fromType", -1));
	}

	@Test
	public void aDownloadInTheDownloadingListResumesFromItsOwnUrl() throws Exception {
		// The download fetches from the app's local server, which also serves the data the file
		// length is checked against.
		AppDriver.startServer();
		Book book = new Book();
		book.ssid = 10000009;
		book.title = "Listed";
		book.bookType = 5;
		// completed 2 marks an unfinished download, which is what makes the continue-download menu
		// item apply.
		book.completed = 2;
		injector.getInstance(IShelfDao.class).insert(book);
		String url = "http://book1.library.example/pathserver/files/10000009/"
				+ URLEncoder.encode("计算机程序设计.pdzx", "UTF-8");
		// downloading.xml in the home folder lists the resumable download; its protocol attribute
		// holds the URL, with a URL-encoded file name, that the resume must fetch.
		Files.write(new File(ConstantModule.homeFolder, "downloading.xml").toPath(), ("<books><book ssid=\"10000009\""
				+ " title=\"Listed\" bookType=\"5\" protocol=\"" + url + "\"/></books>").getBytes("UTF-8"));
		BookShelf shelf = openShelf().get();
		menu(bookView(shelf, "Listed"), "继续下载");
		// The download must be seen running before its handler is cancelled.
		AppDriver.waitFor("the download", () -> BookDownloadManager.isRunning(book));
		BookDownloadManager.getDownloadHandler(book).cancel();
		shelf.onReusmeDL(book.ssid, bookView(shelf, "Listed")); // at once: a new download, not the cancelled one
		File file = Util.getBookFile(book);
		// Done only when the written file is as long as what the server serves and the book view's
		// record has turned completed 1.
		AppDriver.waitFor("the download", () -> file.length() == StandInServer.data("shelf/files/10000009").length());
		AppDriver.waitFor("the book to be complete", () -> bookView(shelf, "Listed").getBook().completed == 1);

		menu(bookView(shelf, "Listed"), "删除");
		confirm();
		// Deleting the book also drops its entry from the downloading list.
		assertNull(DownloadingXmlParser.getInstance().getDownloadingBook(10000009));
	}
}
