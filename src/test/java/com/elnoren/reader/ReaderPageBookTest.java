/*
 * Opens page-based books in the reader and checks what it shows. The cases are a PDF made here and
 * opened from the shelf, pdz and pdzx files that are refused, a book found by search and read
 * online through the path request, and a journal read as pictures from its detail page. Books
 * reach the shelf through ReaderDriver.shelve. Pages are checked by waiting for the drawn page
 * number and the page tip, and, for online pages, by comparing the shown bitmap with the cached
 * image file. Native graphics mode gives the bitmaps real pixels to compare.
 */
package com.elnoren.reader;

import static com.elnoren.reader.ReaderDriver.awaitPage;
import static com.elnoren.reader.ReaderDriver.openFromShelf;
import static com.elnoren.reader.ReaderDriver.pages;
import static com.elnoren.reader.ReaderDriver.popup;
import static com.elnoren.reader.ReaderDriver.shelve;
import static com.elnoren.reader.ReaderDriver.shownPage;
import static com.elnoren.reader.ReaderDriver.tap;
import static com.elnoren.reader.ReaderDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.HomeHostActivity;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.SearchResultActivity;
import com.belvoro.xajd.AppDriver;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.phone.R;
import com.elnoren.util.pdzParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** PDF and PDZ books, books read online and picture journals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPageBookTest {

	/** A PDF of the given number of pages. */
	private static byte[] pdf(int pages) {
		// Object 1 is the catalog, 2 the page tree, and pages are numbered from 3; pdf(3) gives
		// kids "3 0 R 4 0 R 5 0 R " and /Count 3, each page 300 by 400.
		StringBuilder kids = new StringBuilder(), objects = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(3 + i).append(" 0 R ");
			objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n");
		}
		return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
				+ "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n")
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String pageTip(Activity reader) {
		// The tip reads current/total, as in "1/3".
		return ((TextView) reader.findViewById(R.id.read_page_tip)).getText().toString();
	}

	private static void next(Activity reader) {
		reader.findViewById(R.id.btn_next).performClick();
	}

	/** Whether the reader shows the page image of the file. */
	private static boolean showsImage(Activity reader, File file) throws IOException {
		// Returns false when the file does not decode as an image.
		byte[] png = Files.readAllBytes(file.toPath());
		Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
		Bitmap shown = ((PageView) pages(reader).getDisplayedView()).mEntireBm;
		// The centre pixel of the shown bitmap is compared with the file image's top-left pixel,
		// so one pixel stands for the whole page.
		return page != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == page.getPixel(0, 0);
	}

	/** The screen shown in the home tab. */
	private static Activity homeTab() {
		// The home tab is a local activity of HomeHostActivity's ActivityGroup; whatever it shows
		// now is returned.
		return ((ActivityGroup) HomeHostActivity.context).getLocalActivityManager().getCurrentActivity();
	}

	/** Searches the channel (HomeActivity.CHANNEL_*) from the home screen; the results screen. */
	private static Activity search(int channel, String keyword) {
		HomeActivity home = (HomeActivity) homeTab();
		EditText bar = (EditText) home.findViewById(com.belvoro.capitallib.R.id.editSearchBar);
		// The bar is tapped and the looper run for one second before the channel is picked from
		// the grid.
		tap(bar, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((GridView) home.findViewById(com.belvoro.capitallib.R.id.gvSearchChannels)).performItemClick(null, channel, channel);
		bar.setText(keyword);
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both the results class and its title view are awaited, so the results screen is shown
		// and laid out.
		AppDriver.waitFor("the results", () -> homeTab() instanceof SearchResultActivity
				&& homeTab().findViewById(com.belvoro.capitallib.R.id.tvSearchRstTitle) != null);
		return homeTab();
	}

	@Test
	public void aPdfOpensWithItsPageCountAndTurnsPages() throws Exception {
		// Book type 2 with a three-page PDF, so the tip totals 3.
		shelve(711, "Atlas", 2, pdf(3));
		Activity reader = openFromShelf(711);
		awaitPage(reader, 1);
		assertEquals("1/3", pageTip(reader));
		next(reader);
		awaitPage(reader, 2);
		assertEquals("2/3", pageTip(reader));
		reader.findViewById(R.id.btnLocalBookLibrary).performClick();
		assertTrue(reader.isFinishing());
		// The local library button finishes the reader and starts the shelf.
		assertTrue(AppDriver.next(reader) instanceof BookShelf);
	}

	@Test
	public void pdzAndPdzxBooksWithoutACertificateAreRefused() throws Exception {
		// Bytes that are not a real pdz, and an EPUB filed under type 5; neither carries a
		// certificate.
		shelve(712, "Sealed", 0, "a pdz container".getBytes(StandardCharsets.UTF_8));
		shelve(713, "Sealed too", 5, ReaderDriver.epub("Locked"));
		for (int ssid : new int[] { 712, 713 }) {
			Activity reader = openFromShelf(ssid);
			// A refused book finishes the reader on its own and leaves a toast.
			AppDriver.waitFor("the refusal", reader::isFinishing);
			assertEquals("无法打开这本书", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aBookFoundBySearchIsReadOnlineFromItsFirstPage() throws Exception {
		Activity main = AppDriver.signIn("reader01", "pass01");
		search(HomeActivity.CHANNEL_BOOK, "计算机网络").findViewById(com.belvoro.capitallib.R.id.btnSearchRstRead).performClick();
		Activity pathRequest = AppDriver.next(main);
		AppDriver.waitFor("the reader", () -> shadowOf(pathRequest).peekNextStartedActivity() != null);
		Activity reader = AppDriver.next(pathRequest);
		// Pages read online are cached under online_cache, in a folder named after the book's
		// ssid.
		File cache = new File(ConstantModule.homeFolder, "online_cache/10000008");
		String rule = new File(cache, "InfoRule.dat").getPath();
		// the front pages the path answer lists come before the body
		AppDriver.waitFor("the front pages", () -> pages(reader).getPageCount() == 15 && shownPage(reader) == 1);
		reader.findViewById(R.id.btn_prev).performClick();
		// Going back from the first front page lands on page 1 of type 5, the contents page.
		AppDriver.waitFor("the contents page", () -> pages(reader).getCurPageInfo().pageType == 5 && shownPage(reader) == 1);
		// getPdgFileName maps the rule file, a page type and a page number to the cached image
		// file's name.
		assertTrue(showsImage(reader, new File(cache, new pdzParser().getPdgFileName(rule, 5, 1))));
		next(reader);
		for (int page = 1; page <= 3; page++) {
			awaitPage(reader, page);
			assertEquals(6, pages(reader).getCurPageInfo().pageType);
			assertTrue(showsImage(reader, new File(cache, new pdzParser().getPdgFileName(rule, 6, page))));
			assertEquals(page + "/12", pageTip(reader));
			next(reader);
		}

		// The contents file is written only after the reader fetches it; the contents button is
		// pressed once it has data.
		AppDriver.waitFor("the contents", () -> new File(ConstantModule.homeFolder, "10000008/10000008_cat.xml").length() > 0);
		reader.findViewById(R.id.go_category_button).performClick();
		ListView contents = (ListView) popup().findViewById(R.id.Cataloglist);
		// Row 4 holds the chapter checked here, and clicking it must jump to page 6.
		assertEquals("第二章 网络协议|", texts(contents.getAdapter().getView(4, null, contents)));
		contents.performItemClick(null, 4, 4);
		awaitPage(reader, 6);
		reader.findViewById(R.id.btnNetBookLibrary).performClick();
		// The online library button goes back to the main screen.
		assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPictureJournalIsReadFromItsDetailPage() throws Exception {
		Activity main = AppDriver.signIn("reader01", "pass01");
		Activity results = search(HomeActivity.CHANNEL_JOURNAL, "地方历史");
		((ListView) results.findViewById(com.belvoro.capitallib.R.id.lvSearchRst)).performItemClick(null, 0, 0);
		WebView detail = (WebView) homeTab().findViewById(com.belvoro.capitallib.R.id.wvContent);
		// the page the web view shows, and a tap on its picture-reading link
		InputStream in = new URL(shadowOf(detail).getLastLoadedUrl()).openStream();
		// The picture-reading link is the one whose href contains shownv=false.
		Matcher link = Pattern.compile("href=\"([^\"]*shownv=false[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		assertTrue(link.find());
		shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, link.group(1).replace("&amp;", "&"));
		AppDriver.waitFor("the reader", () -> shadowOf(main).peekNextStartedActivity() != null);
		Activity reader = AppDriver.next(main);
		// This journal's pages run 12 to 15, the tip totals 15, and each page has its jour_N.png
		// in the cache.
		for (int page = 12; page <= 15; page++) {
			awaitPage(reader, page);
			assertTrue(showsImage(reader, new File(ConstantModule.homeFolder, "online_cache/20000001/jour_" + page + ".png")));
			assertEquals(page + "/15", pageTip(reader));
			next(reader);
		}
		// After next on the last page, the reader stays on page 15.
		AppDriver.waitFor("the last page", () -> pages(reader).getCurPageInfo().pageNo == 15);
		assertEquals(15, shownPage(reader));
	}
}
