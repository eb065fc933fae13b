/*
 * Drives the reader's flip mode under Robolectric with text and EPUB books built by ReaderDriver.
 * Each book is either shelved under an ssid and opened from the shelf, or written to external
 * storage and opened by a VIEW intent. Most tests reach a page through readFromShelf, which turns
 * forward one tap at a time and waits for each page. They then work the reader's controls: taps,
 * the seek bar, the contents and bookmark popups, the settings popup and the options menu.
 * Throughout, the seek bar's progress is the shown page minus one, and the go-to dialog's range
 * ends at the bar's max plus one.
 */
package com.elnoren.reader;

import static com.elnoren.reader.ReaderDriver.awaitPage;
import static com.elnoren.reader.ReaderDriver.epub;
import static com.elnoren.reader.ReaderDriver.openFromShelf;
import static com.elnoren.reader.ReaderDriver.pages;
import static com.elnoren.reader.ReaderDriver.popup;
import static com.elnoren.reader.ReaderDriver.shelve;
import static com.elnoren.reader.ReaderDriver.shownPage;
import static com.elnoren.reader.ReaderDriver.shownText;
import static com.elnoren.reader.ReaderDriver.tap;
import static com.elnoren.reader.ReaderDriver.texts;
import static com.elnoren.reader.ReaderDriver.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belvoro.xajd.AppDriver;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.reader.phone.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** TXT and EPUB books in the reader, flip mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTextBookTest {

	/**
	 * Writes the bytes under the name in external storage and opens the file's URI with an
	 * ACTION_VIEW intent, the way another app would hand the file over.
	 */
	private static Activity view(String name, byte[] content) throws Exception {
		File file = ReaderDriver.write(new File(Environment.getExternalStorageDirectory(), name), content);
		return AppDriver.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
	}

	/**
	 * Taps five pixels in from the right edge to go forward, or five in from the left to go back,
	 * both at half the height; on a 1080-wide view a forward tap lands at x 1075.
	 */
	private static void turn(Activity reader, boolean forward) {
		ReaderViewEx pages = pages(reader);
		tap(pages, forward ? pages.getWidth() - 5 : 5, pages.getHeight() / 2);
	}

	/** Puts the book on the shelf, opens it from there and turns to the page. */
	private static Activity readFromShelf(int ssid, String title, int bookType, byte[] file, int page) throws Exception {
		// Page 1 needs no tap; for page 3 the loop turns twice, waiting for page 2 and then page
		// 3, so no tap is sent before the previous turn has landed.
		shelve(ssid, title, bookType, file);
		Activity reader = openFromShelf(ssid);
		awaitPage(reader, 1);
		for (int p = 2; p <= page; p++) {
			turn(reader, true);
			awaitPage(reader, p);
		}
		return reader;
	}

	private static SeekBar seekBar(Activity reader) {
		// The bar's progress is the zero-based index of the shown page, as the tests check: page 2
		// shows progress 1.
		return (SeekBar) reader.findViewById(R.id.read_progressepub);
	}

	private static ListView list(View popup, int id) {
		return (ListView) popup.findViewById(id);
	}

	/** The lines of text on the page shown. */
	private static int lines(Activity reader) {
		// Reads the line count from the page manager's layout of the displayed page, which changes
		// with the font size.
		PageView page = (PageView) pages(reader).getDisplayedView();
		return page.bmManager.getCurrentPageInfo(page.mPageNumber).lines.length;
	}

	private static void closeByBack(Activity reader) {
		// Back must make the reader finish before it is closed; the shelf tests then expect the
		// page and bookmarks it left to be found on the next open.
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
		AppDriver.close(reader);
	}

	@Test
	public void aTxtAndAnEpubOpenFromTheShelfAndFromAViewIntentOnTheirFirstPage() throws Exception {
		// The same content is reached four ways: the text as book type 4 and the EPUB as type 1 on
		// the shelf, then both again as files opened by VIEW intents.
		shelve(701, "Tale", 4, txt("Tale", 60));
		shelve(702, "Rivers", 1, epub("North", "South"));
		Activity[] readers = { openFromShelf(701), openFromShelf(702), view("tale.txt", txt("Tale", 60)),
				view("rivers.epub", epub("North", "South")) };
		String[] first = { "Tale line 0", "North line 0", "Tale line 0", "North line 0" };
		for (int i = 0; i < readers.length; i++) {
			assertTrue(readers[i] instanceof ReaderEx);
			awaitPage(readers[i], 1);
			assertTrue(shownText(readers[i]), shownText(readers[i]).startsWith(first[i] + first[i].substring(0, 4)));
		}
	}

	@Test
	public void pagesTurnByTapsTheSeekBarAndTheGotoDialog() throws Exception {
		Activity reader = view("tale.txt", txt("Tale", 60));
		awaitPage(reader, 1);
		String first = shownText(reader);
		turn(reader, true);
		awaitPage(reader, 2);
		// After the forward turn, page 2 must show other lines of the same book, and its seek
		// progress is 1.
		assertTrue(shownText(reader).startsWith("Tale line ") && !shownText(reader).equals(first));
		assertEquals(1, seekBar(reader).getProgress());
		turn(reader, false);
		awaitPage(reader, 1);
		assertEquals(first, shownText(reader));

		SeekBar bar = seekBar(reader);
		// Setting progress 3 and ending the drag jumps to page 4, because progress counts from 0.
		bar.setProgress(3);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		awaitPage(reader, 4);

		// a tap at the foot of the page, where its number is, asks for the page
		tap(pages(reader), pages(reader).getWidth() / 2, pages(reader).getHeight() - 5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The range tip runs up to the last page, the bar's max plus one; with a max of 9 it would
		// end in "1-10".
		assertEquals("页码范围：1-" + (bar.getMax() + 1), texts(dialog.findViewById(R.id.page_tip)).replace("|", ""));
		((EditText) dialog.findViewById(R.id.page_no)).setText("2");
		// Entering 2 and confirming lands on page 2, which moves the bar back to progress 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitPage(reader, 2);
		assertEquals(1, bar.getProgress());
	}

	@Test
	public void theContentsJumpToAChapter() throws Exception {
		Activity reader = view("rivers.epub", epub("North", "South", "West"));
		awaitPage(reader, 1);
		reader.findViewById(R.id.go_category_button).performClick();
		ListView contents = list(popup(), R.id.Cataloglist);
		// Three chapters give three rows, and row 1 is the second chapter, South.
		assertEquals(3, contents.getAdapter().getCount());
		assertEquals("South|", texts(contents.getAdapter().getView(1, null, contents)));
		contents.performItemClick(null, 1, 1);
		// Picking South must leave page 1 and show South's first line at the top of a page; the
		// popup then closes and the bar follows the page.
		AppDriver.waitFor("the chapter", () -> shownPage(reader) > 1 && shownText(reader).startsWith("South line 0"));
		assertEquals(null, popup());
		assertEquals(shownPage(reader) - 1, seekBar(reader).getProgress());
	}

	@Test
	public void aBookmarkAndTheLastPageOutliveARestart() throws Exception {
		Activity reader = readFromShelf(703, "Rivers", 1, epub("North", "South"), 3);
		// The page's text is kept to compare with the name the bookmark gets.
		String marked = shownText(reader);
		reader.findViewById(R.id.go_bookmarks_button).performClick();
		View bookmarks = popup();
		bookmarks.findViewById(R.id.addbookmark).performClick();
		// Adds and confirms with no title typed.
		bookmarks.findViewById(R.id.btnOk).performClick();
		// Leaving on page 4 after bookmarking page 3 lets the reopen tell the last page read apart
		// from the bookmark.
		turn(reader, true);
		awaitPage(reader, 4);
		closeByBack(reader);

		Activity again = openFromShelf(703);
		// The book reopens at the last page read, not at page 1 and not at the bookmark.
		awaitPage(again, 4);
		again.findViewById(R.id.go_bookmarks_button).performClick();
		ListView list = list(popup(), R.id.bookmarkslist);
		assertEquals(1, list.getAdapter().getCount());
		// a bookmark without a title is named by the start of its page
		assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith(marked.substring(0, 30) + "|"));
		// Choosing the bookmark goes back to page 3.
		list.performItemClick(null, 0, 0);
		awaitPage(again, 3);
	}

	@Test
	public void aBookmarkRenamedWhileAnEarlierOneIsDeletedKeepsItsNewTitle() throws Exception {
		Activity reader = readFromShelf(707, "Rivers", 1, epub("North", "South"), 1);
		String[] titles = { "First", "Second" };
		// Each pass bookmarks the current page under its title and then turns, so First marks page
		// 1, Second marks page 2, and the loop ends on page 3.
		for (int i = 0; i < titles.length; i++) {
			reader.findViewById(R.id.go_bookmarks_button).performClick();
			View bookmarks = popup();
			bookmarks.findViewById(R.id.addbookmark).performClick();
			((EditText) bookmarks.findViewById(R.id.edtBookmarktitle)).setText(titles[i]);
			bookmarks.findViewById(R.id.btnOk).performClick();
			turn(reader, true);
			awaitPage(reader, i + 2);
		}

		reader.findViewById(R.id.go_bookmarks_button).performClick();
		popup().findViewById(R.id.editbookmark).performClick();
		final ListView edited = list(popup(), R.id.bookmarkslist);
		// Row 1 of the edit-mode list is Second; its title field is kept after the list changes.
		EditText second = (EditText) edited.getAdapter().getView(1, null, edited).findViewById(R.id.editTitle);
		second.setText("Second, renamed");
		// Deleting row 0 moves Second from position 1 to 0 while the old field still holds the new
		// text, so the rename must reach the bookmark that field was made for.
		edited.getAdapter().getView(0, null, edited).findViewById(R.id.imageDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the deletion", () -> edited.getAdapter().getCount() == 1);
		// the list refreshes, and the field being edited loses its focus
		second.getOnFocusChangeListener().onFocusChange(second, false);

		reader.findViewById(R.id.go_bookmarks_button).performClick();
		ListView list = list(popup(), R.id.bookmarkslist);
		// Reopened, the list holds the single remaining bookmark under the renamed title.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("Second, renamed|"));
	}

	@Test
	public void theRecentListReopensABookWhereItWasLeft() throws Exception {
		Activity reader = readFromShelf(704, "Tale", 4, txt("Tale", 60), 3);
		closeByBack(reader);

		// Reaches the recent list as a user would, through the launch screen, then the shelf
		// button, then the recent button, each opening the next activity.
		Activity login = AppDriver.launch();
		login.findViewById(com.belvoro.capitallib.R.id.btnBookShelf).performClick();
		Activity shelf = AppDriver.next(login);
		shelf.findViewById(com.belvoro.capitallib.R.id.btnRecent).performClick();
		Activity recent = AppDriver.next(shelf);
		ListView list = (ListView) recent.findViewById(com.belvoro.capitallib.R.id.lvNewReadBook);
		assertEquals(1, list.getAdapter().getCount());
		String row = texts(list.getAdapter().getView(0, null, list));
		// The row must show the title and progress beginning with 3/, the page the book was left
		// on.
		assertTrue(row, row.contains("Tale|") && row.contains("已读 3/"));
		list.performItemClick(null, 0, 0);
		// Choosing the row opens the reader again at page 3.
		awaitPage(AppDriver.next(recent), 3);
	}

	@Test
	public void theReadingSettingsZoomTheFontTurnNightAndChangeThePageMode() throws Exception {
		Activity reader = readFromShelf(705, "Rivers", 1, epub("North", "South"), 2);
		// Keeps the first line of page 2, the text up to the next "North"; the search starts at
		// index 1 to skip the line's own start.
		String line = shownText(reader).substring(0, shownText(reader).indexOf("North", 1));
		int lines = lines(reader);

		reader.findViewById(R.id.btn_read_settings).performClick();
		popup().findViewById(R.id.btn_zoom_in).performClick();
		// Larger type must fit fewer lines on a page, and the page then shown must still contain
		// the kept line, so the reading place survives the new layout.
		AppDriver.waitFor("larger type", () -> shownPage(reader) > 0 && lines(reader) < lines);
		assertTrue(line + " on " + shownText(reader), shownText(reader).contains(line));

		reader.findViewById(R.id.btn_read_settings).performClick();
		popup().findViewById(R.id.btn_rm_night).performClick();
		// Night mode is stored as ReadModeDayNight 1 in the ss_Config preferences.
		assertEquals(1, reader.getSharedPreferences("ss_Config", Context.MODE_PRIVATE).getInt("ReadModeDayNight", 0));
		SeekBar bar = seekBar(reader);
		// Goes back to page 1 through the seek bar, then checks the bitmap pixel at (2, 100)
		// against the colour expected in night mode.
		bar.setProgress(0);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		awaitPage(reader, 1);
		assertEquals(0xff101010, ((PageView) pages(reader).getDisplayedView()).mEntireBm.getPixel(2, 100));

		reader.findViewById(R.id.btn_read_settings).performClick();
		// Item 0 of the page mode list closes this reader and starts another for the same ssid, in
		// which the curl view shows in place of the flip pages.
		list(popup(), R.id.page_mode).performItemClick(null, 0, 0);
		assertTrue(reader.isFinishing());
		Activity curl = AppDriver.next(reader);
		assertEquals(705, curl.getIntent().getIntExtra("ssid", 0));
		AppDriver.waitFor("the curl view", () -> curl.findViewById(R.id.curl).isShown() && !pages(curl).isShown());
	}

	@Test
	public void theBookDetailsDialogShowsTheShelfBook() throws Exception {
		Activity reader = readFromShelf(706, "Rivers", 1, epub("North", "South"), 1);
		shadowOf(reader).clickMenuItem(R.id.book_detail);
		// The dialog's texts must include the title, the type epub, the page count (bar max plus
		// one) and the book's file 706/706.epub under the home folder.
		String details = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(details, details.contains("|Rivers|") && details.contains("|epub|")
				&& details.contains("|" + (seekBar(reader).getMax() + 1) + "|")
				&& details.contains("|" + new File(ConstantModule.homeFolder, "706/706.epub") + "|"));
	}

	@Test
	public void aBookTheShelfLacksClosesTheReader() {
		// Asks the reader action for ssid 799, which no test shelves, so the reader must finish by
		// itself.
		Intent intent = new Intent(ConstantModule.ReaderExAction).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity reader = AppDriver.open(intent.putExtra("ssid", 799).putExtra("fromType", 0));
		AppDriver.waitFor("the reader to close", reader::isFinishing);
	}
}
