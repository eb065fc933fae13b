/*
 * Checks book downloading and online reading from a signed-in main screen. The actions start from
 * a search result's buttons, the detail WebView's download link, and the shelf's menu and resume
 * broadcast. Each action makes main start a path request activity for a result; pathRequest runs
 * that activity and hands its result back to main, and the book then appears as a view on the
 * shelf in the personal centre tab. Downloads run in the background, so the tests poll the file
 * length, the progress text, BookDownloadManager.isRunning and the DAO's completed value, and they
 * compare the file with the bytes that StandInServer.data holds.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.bookView;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.menu;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.bookshelf.BookView;
import com.belvoro.capitallib.ui.HomeHostActivity;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.PersonalCenterHostActivity;
import com.belvoro.capitallib.ui.SearchResultActivity;
import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.util.Util;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.application.RoboApplication;
import standin.StandInServer;

/**
 * Books of the stand-in server's data set downloaded to the shelf, from a signed-in start.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

	/**
	 * Set before each test. pathRequest reads and answers the activities that this screen starts
	 * for a result.
	 */
	private Activity main;

	@Before
	public void signIn() throws Exception {
		main = AppDriver.signIn("reader01", "pass01");
	}

	/** The book search results for kw in the home tab, as HomeActivity's search opens them. */
	private Activity search(String kw) throws Exception {
		// The keyword is converted to GB2312 bytes and percent-escaped before String.format puts
		// it into URL_SEARCH.
		kw = URLEncoder.encode(kw, "gb2312");
		Bundle bundle = new Bundle();
		bundle.putString("searchPath", String.format(WebInterfaces.URL_SEARCH, kw));
		bundle.putString("domain", WebInterfaces.BOOK_URL_HOST + WebInterfaces.DETAIL_PATH);
		bundle.putString("hasSort", "NO");
		bundle.putString("type", "book");
		((MainActivity) main).setCurrentTabByTag(MainActivity.TAG_HOME);
		HomeHostActivity home = (HomeHostActivity) HomeHostActivity.context;
		home.switchActivity("searchResultActivity", new Intent(home, SearchResultActivity.class).putExtras(bundle));
		Activity results = home.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) results.findViewById(R.id.lvSearchRst);
		// Waits until a laid-out row holds a title view, so that row can search the list's
		// children.
		AppDriver.waitFor("the search results", () -> list.getChildCount() > 0
				&& list.getChildAt(0).findViewById(R.id.tvSearchRstTitle) != null);
		return results;
	}

	/** The search result row of that title. */
	private static View row(Activity results, String title) {
		ListView list = (ListView) results.findViewById(R.id.lvSearchRst);
		// Only laid-out children are searched, so a title below the visible rows is reported as
		// missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tvSearchRstTitle);
			if (t != null && t.getText().toString().equals(title))
				return list.getChildAt(i);
		}
		throw new AssertionError("no result " + title);
	}

	/** Runs the path request that the main screen started, and hands its result back to it. */
	private void pathRequest() {
		// Takes main's next started-for-result intent, which must be PathRequestActivity. Each
		// action that starts a path request therefore needs exactly one call here.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.elnoren.pathserver.PathRequestActivity", started.intent.getComponent().getClassName());
		Activity request = AppDriver.open(started.intent);
		// The request activity finishes itself after the server answers. Its result code and
		// intent are then delivered to main as an activity result.
		AppDriver.waitFor("the path request", request::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(request).getResultCode(),
				shadowOf(request).getResultIntent());
		// The always-true condition still idles the main looper once, which runs whatever main
		// posted on receiving the result.
		AppDriver.waitFor("the result", () -> true);
	}

	private IShelfDao shelfDao() {
		// Looks up the DAO through the application's RoboGuice injector instead of building one in
		// the test.
		return ((RoboApplication) main.getApplication()).getInjector().getInstance(IShelfDao.class);
	}

	/** The screen shown in the personal centre tab. */
	private static Activity personalTab() {
		return ((ActivityGroup) PersonalCenterHostActivity.context).getLocalActivityManager().getCurrentActivity();
	}

	/** Waits until the book's file holds all the bytes that the server has of it. */
	private static void assertDownloaded(Book book) throws Exception {
		// The wait ends when the local file reaches the server's length, and only then are the
		// contents compared. A file of the right length with the wrong bytes therefore fails
		// instead of waiting.
		byte[] served = Files.readAllBytes(StandInServer.data("shelf/files/" + book.ssid).toPath());
		File file = Util.getBookFile(book);
		AppDriver.waitFor("the download of " + book.ssid, () -> file.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
	}

	/** Presses the download button of the search result (found by kw) of that title. */
	private void download(String kw, String title) throws Exception {
		row(search(kw), title).findViewById(R.id.btnSearchRstDownload).performClick();
		pathRequest();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aSearchResultsDownloadButtonPutsTheBookOnTheShelf() throws Exception {
		download("计算机", "计算机网络基础");
		// Waiting for progress makes the delete below reach a running download rather than a
		// finished one.
		waitForProgress(bookView(personalTab(), "计算机网络基础"));
		menu(bookView(personalTab(), "计算机网络基础"), "删除"); // while it downloads; then it is downloaded again at once
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		download("计算机", "计算机网络基础");
		Activity shelf = personalTab();
		assertTrue(shelf instanceof BookShelf);
		BookView view = bookView(shelf, "计算机网络基础");
		assertDownloaded(view.getBook());
		// The file is filled before completed turns to 1, so the two conditions are awaited in
		// that order.
		AppDriver.waitFor("the book to be complete", () -> view.getBook().completed == 1);
		// The cover file for this ssid must hold the same bytes as the image fetched from the
		// covers host.
		assertArrayEquals(new URL("http://covers.example/covers/100008.png").openStream().readAllBytes(),
				Files.readAllBytes(UtilBookFileCover.getCoverFile(10000008).toPath()));
		// Tapping the finished book starts the reader with the ssid as an int extra.
		view.performClick();
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(10000008, reader.getIntExtra("ssid", 0));
	}

	@Test
	public void aSearchResultsReadButtonOpensTheBookOnlineInTheReader() throws Exception {
		row(search("计算机"), "计算机网络基础").findViewById(R.id.btnSearchRstRead).performClick();
		pathRequest();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals("com.elnoren.reader.ReaderEx", reader.getComponent().getClassName());
		assertEquals(1, reader.getIntExtra("fromType", 0));
		assertEquals("10000008", ((PathResponse) reader.getSerializableExtra("resdata")).getSSId());
		// Reading online leaves the book off the shelf.
		assertFalse(shelfDao().isExist(10000008));
	}

	@Test
	public void theWebViewersDownloadActionPutsTheBookWithItsCoverOnTheShelfAndHomeShowsAgain() throws Exception {
		row(search("计算机"), "计算机程序设计").findViewById(R.id.btnSearchRstRead).performClick(); // read online first
		pathRequest();
		Activity results = search("计算机");
		ListView list = (ListView) results.findViewById(R.id.lvSearchRst);
		View row = row(results, "计算机程序设计");
		// The row's index among the list's children serves as its position; the click opens the
		// detail screen in the home group.
		list.performItemClick(row, list.indexOfChild(row), 0);
		Activity detail = ((ActivityGroup) HomeHostActivity.context).getLocalActivityManager().getCurrentActivity();
		WebView page = (WebView) detail.findViewById(R.id.wvContent);
		// The shadow WebView only records the URL, so the page is fetched again and its download
		// href is extracted from the HTML.
		String html = new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		Matcher link = Pattern.compile("href=\"([^\"]*action=download[^\"]*)\"").matcher(html);
		assertTrue(html, link.find());
		// Turns &amp; back into & before the URL goes to the WebViewClient, which then starts the
		// path request for the download.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1).replace("&amp;", "&"));
		pathRequest();
		BookView view = bookView(personalTab(), "计算机程序设计");
		// A book downloaded from the web viewer is stored with bookType 5.
		assertEquals(5, view.getBook().bookType);
		assertDownloaded(view.getBook());
		AppDriver.waitFor("the book to be complete", () -> view.getBook().completed == 1);
		Bitmap cover = ((RoboApplication) main.getApplication()).getInjector().getInstance(CoverBitmapCache.class)
				.createIfNotExist(view.getBook().ssid);
		// assertSame requires the shelf view to draw the very bitmap held by the injected cover
		// cache.
		assertSame(cover, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.book_cover)).getDrawable()).getBitmap());

		((MainActivity) main).setCurrentTabByTag(MainActivity.TAG_HOME);
		Screens.pass(600);
		// After the tab switch and Screens.pass(600), the home screen's decor view must be shown
		// again.
		assertTrue(HomeDriver.host().getLocalActivityManager().getActivity("homeActivity").getWindow().getDecorView().isShown());
		// a removed screen still drawn over the others, as its container's disappearing child, stays attached
		assertFalse(detail.getWindow().getDecorView().isAttachedToWindow());
	}

	/** Waits until the book's download runs and its view shows some but not all bytes fetched. */
	private static void waitForProgress(BookView view) {
		// The regex accepts 1% to 99% only, so neither 0% nor 100% counts as progress.
		TextView percent = (TextView) view.findViewById(R.id.process_text);
		AppDriver.waitFor("the download to go on", () -> BookDownloadManager.isRunning(view.getBook())
				&& percent.getText().toString().matches("[1-9][0-9]?%"));
	}

	private static void waitForStop(Book book) {
		AppDriver.waitFor("the download to stop", () -> !BookDownloadManager.isRunning(book));
	}

	@Test
	public void aDownloadIsCancelledAndResumedFromTheShelfAndByItsBroadcast() throws Exception {
		download("计算机", "计算机网络基础");
		Activity shelf = personalTab();
		BookView view = bookView(shelf, "计算机网络基础");
		Book book = view.getBook();
		// dl.temp sits next to the book file, and after a cancel it must hold the partial bytes.
		File file = Util.getBookFile(book), temp = new File(file.getParentFile(), "dl.temp");

		BookDownloadManager.getDownloadHandler(book).cancel(); // stopped, as by the app's end: still unfinished
		waitForStop(book);
		// The broadcast names the book by ssid in bookId, and the download running again shows
		// that the shelf picked it up.
		shelf.sendBroadcast(new Intent("com.belvoro.capitallib.bookshelf.BookShelf.ResumeDownloadBroadcastReceiver")
				.putExtra("bookId", book.ssid));
		waitForProgress(view);

		menu(view, "取消下载");
		waitForStop(book);
		// After a cancel from the menu the stored completed value is 2, the book file does not
		// exist, and the bytes sit only in dl.temp. A value of 1 marks a finished book.
		assertEquals(2, shelfDao().get(book.ssid, SqliteShelfDao.BOOK_INFO_MAPPER).completed);
		assertFalse(file.exists());
		assertTrue(temp.length() > 0);
		menu(view, "继续下载");
		assertDownloaded(book);
		AppDriver.waitFor("the book to be complete", () -> shelfDao().get(book.ssid, SqliteShelfDao.BOOK_INFO_MAPPER).completed == 1);
	}

	/** The message of the alert that the path request's result code shows. */
	private String pathRequestError(String bookProtocol) {
		// Starts PathRequestActivity directly, with the protocol string as its extra, so each
		// server error is tried without a search.
		main.startActivityForResult(new Intent(main, PathRequestActivity.class).putExtra("bookProtocal", bookProtocol), 1026561);
		pathRequest();
		return alert();
	}

	@Test
	public void aBookThePathServerCannotGiveShowsTheError() throws Exception {
		download("历史概要", "中国历史概要");
		// The first book's path request fails with 404; the alert shows that message and the book
		// never reaches the shelf.
		assertEquals(main.getString(R.string.http_error_404), alert());
		assertFalse(shelfDao().isExist(10000001));

		String book = "book://book1.library.example/pathserver/getpath?ssid=10000008&usestyle=2";
		// An unescaped space in kw gives 400, a different server path gives 500, and an unknown
		// host gives the connection error.
		assertEquals(main.getString(R.string.http_error_400), pathRequestError(book + "&kw=a b"));
		assertEquals(main.getString(R.string.http_error_500), pathRequestError(book.replace("pathserver/getpath?", "jsonsearch.jsp?channel=search&")));
		assertEquals(main.getString(R.string.http_error_connect), pathRequestError(book.replace("book1.library", "nohost")));
	}
}
