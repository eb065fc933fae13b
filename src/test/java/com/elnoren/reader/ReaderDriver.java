package com.elnoren.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.bookshelf.BookView;
import com.belvoro.xajd.AppDriver;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;
import com.elnoren.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import roboguice.application.RoboApplication;

/**
 * Drives the reader in tests: books put on the shelf through the app's own DAOs and opened from
 * the shelf, taps, pop-ups and what the reader shows. Books are small files made here.
 */
final class ReaderDriver {

	private ReaderDriver() {
	}

	/** A text book: a line "&lt;word&gt; line i" for i below lines. */
	static byte[] txt(String word, int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++)
			sb.append(word).append(" line ").append(i).append('\n');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** An EPUB of one chapter a title (named in its contents), each of 40 lines "&lt;title&gt; line i". */
	static byte[] epub(String... chapters) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int c = 0; c < chapters.length; c++) {
			items.append("<item id=\"c").append(c).append("\" href=\"c").append(c).append(".html\"/>");
			spine.append("<itemref idref=\"c").append(c).append("\"/>");
			nav.append("<navPoint><navLabel><text>").append(chapters[c]).append("</text></navLabel><content src=\"c")
					.append(c).append(".html\"/></navPoint>");
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < 40; i++)
				body.append("<p>").append(chapters[c]).append(" line ").append(i).append("</p>");
			entry(zip, "c" + c + ".html", "<html><body>" + body + "</body></html>");
		}
		entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"b.opf\"/></rootfiles></container>");
		entry(zip, "b.opf", "<package><manifest>" + items + "<item id=\"n\" href=\"t.ncx\"/></manifest><spine toc=\"n\">"
				+ spine + "</spine></package>");
		entry(zip, "t.ncx", "<ncx><navMap>" + nav + "</navMap></ncx>");
		zip.close();
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	static File write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content);
		} finally {
			out.close();
		}
		return file;
	}

	/** Puts a downloaded book on the shelf: its file where the downloader puts it, its row through the shelf's DAO. */
	static Book shelve(int ssid, String title, int bookType, byte[] file) throws IOException {
		Book book = new Book();
		book.ssid = ssid;
		book.title = title;
		book.bookType = bookType;
		book.completed = 1;
		write(Util.getBookFile(book), file);
		((RoboApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(IShelfDao.class).insert(book);
		return book;
	}

	/** From the launcher: the shelf button, then the shelf's read action on the book; the activity it starts. */
	static Activity openFromShelf(int ssid) throws Exception {
		AppDriver.startServer();
		Activity login = AppDriver.launch();
		login.findViewById(R.id.btnBookShelf).performClick();
		Activity shelf = AppDriver.next(login);
		AppDriver.waitFor("the book on the shelf", () -> bookView(shelf.getWindow().getDecorView(), ssid) != null);
		bookView(shelf.getWindow().getDecorView(), ssid).performClick();
		return AppDriver.next(shelf);
	}

	private static BookView bookView(View v, int ssid) {
		if (v instanceof BookView && ((BookView) v).getBook() != null && ((BookView) v).getBook().ssid == ssid)
			return (BookView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				BookView found = bookView(((ViewGroup) v).getChildAt(i), ssid);
				if (found != null)
					return found;
			}
		return null;
	}

	static ReaderViewEx pages(Activity reader) {
		return (ReaderViewEx) reader.findViewById(com.elnoren.reader.phone.R.id.reader_ex_multi_view);
	}

	/** The page the reader shows once its image is drawn, else 0. */
	static int shownPage(Activity reader) {
		PageView page = (PageView) pages(reader).getDisplayedView();
		return page == null || page.mEntireBm == null || page.mEntire.getDrawable() == null ? 0 : page.mPageNumber;
	}

	/** Waits until the reader shows page n drawn. */
	static void awaitPage(Activity reader, int n) {
		AppDriver.waitFor("page " + n, () -> shownPage(reader) == n);
	}

	/** The start of the text laid out on the page the reader shows (EPUB and TXT). */
	static String shownText(Activity reader) {
		PageView page = (PageView) pages(reader).getDisplayedView();
		return page.bmManager.getCurrentPageInfo(page.mPageNumber).subString(40);
	}

	/** A tap at x, y of the view. */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppDriver.waitFor("the tap", () -> true);
	}

	/** The content of the pop-up window shown last. */
	static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return window.isShowing() ? window.getContentView() : null;
	}

	/** The texts of a view's text views, "|" after each. */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
