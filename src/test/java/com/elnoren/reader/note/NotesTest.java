/*
 * Tests hand notes end to end from sign-in. openJournal goes through the web viewer to the reader
 * on a journal's page 12 of 15, and the helpers tap through the window, stroke on the note surface
 * and run the looper clock with pass. Each test checks both the screen (layers over the page, the
 * page tip, popups) and the note file the reader writes under the current user's folder, named by
 * the book's ssid. Notes from the share folder arrive by broadcast and can be shown but not
 * edited, and a PDF opened by a VIEW intent takes notes by long press. pass, tip, tap and
 * openJournal are public and are also used by CurlModeTest.
 */
package com.elnoren.reader.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoro.capitallib.ui.WebViewer;
import com.belvoro.xajd.AppDriver;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.UsersUtil;

import java.io.File;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Hand notes on a picture journal's pages, their toolbar, list and sharing, and notes on a PDF's
 * pages, each from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
	/**
	 * The detail page that openJournal opens in the web viewer and also fetches directly to find
	 * the picture-reading link.
	 */
	private static final String JOURNAL = "http://jour.library.example/views/specific/iphone/jourDetail.jsp?dxid=200001";

	@Test
	public void aHandNoteIsSavedShownAgainListedAndLeadsToItsPage() throws Exception {
		Activity main = AppDriver.signIn("reader01", "pass01");
		Activity reader = openJournal(main);
		// Note mode shows its tools, and the line tool is picked before the stroke.
		click(reader, R.id.go_note_button);
		assertTrue(reader.findViewById(R.id.mNoteTools).isShown());
		click(reader, R.id.mNoteLine);
		stroke(reader, 50, 100, 150, 200);
		click(reader, R.id.mNoteCloseBtn);
		// The note file may not exist until note mode closes, so the test waits for it.
		File file = noteFile(reader);
		AppDriver.waitFor("the note file", file::exists);
		// The file records the stroke on page 12 with style 3; page 12 shows one layer and page 13
		// shows none.
		assertTrue(read(file).contains("no=\"12\" style=\"3\""));
		assertEquals(1, layers(reader));
		click(reader, R.id.btn_next);
		assertEquals("13/15", tip(reader));
		assertEquals(0, layers(reader));

		reader.finish();
		// Reopening the journal lands on page 12 again, with the note drawn from the file.
		reader = openJournal(main);
		assertEquals("12/15", tip(reader));
		assertEquals(1, layers(reader));
		click(reader, R.id.btn_next);
		// From page 13 the note list holds the one note; choosing it turns back to page 12, and
		// 300 ms pass for the turn.
		ListView list = noteList(reader, R.id.note_list_lv_list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		pass(300);
		assertEquals("12/15", tip(reader));
		assertEquals(1, layers(reader));
	}

	@Test
	public void theToolbarsColourLineSizeAndUndoChangeTheNoteAndAreKept() throws Exception {
		Activity reader = noteMode(R.id.mNoteLine);
		stroke(reader, 50, 100, 150, 200);
		click(reader, R.id.mNoteColor);
		View colours = latestPopup().getContentView();
		// Every swatch shows, black too, whatever the lightness overlay's alpha.
		assertEquals(255, colours.findViewById(R.id.mNoteColorDlgToBlk).getBackground().getAlpha());
		// Picks red, then size item 2 (width 10 here), then the rectangle tool for a second
		// stroke.
		colours.findViewById(R.id.mNoteColorDlgToRed).performClick();
		click(reader, R.id.mNoteLineSize);
		ListView sizes = (ListView) latestPopup().getContentView().findViewById(R.id.note_line_size_list);
		pass(100);
		shadowOf(sizes).performItemClick(2);
		click(reader, R.id.mNoteRect);
		stroke(reader, 100, 300, 200, 350);
		// Two strokes give two layers, and undo removes the last one.
		assertEquals(2, layers(reader));
		click(reader, R.id.mNoteUndoBtn);
		assertEquals(1, layers(reader));
		File file = noteFile(reader);
		// The remaining style 3 record must carry colour 0x80ff0000 and width 10, and the undone
		// style 4 stroke must be gone from the file.
		AppDriver.waitFor("the changed note", () -> read(file).contains("style=\"3\" color=\"" + 0x80ff0000 + "\" width=\"10\""));
		assertFalse(read(file).contains("style=\"4\""));

		// The last tool, colour and size are what note mode opens with next time.
		click(reader, R.id.mNoteCloseBtn);
		click(reader, R.id.go_note_button);
		// Reopened, note mode starts with the last tool (style 4), the chosen colour and width 10.
		NoteView view = (NoteView) reader.findViewById(R.id.mNoteView);
		assertEquals(4, view.mNoteStyle);
		assertEquals(0x80ff0000, view.mPaint.getColor());
		assertEquals(10, view.getmPenWidth());
	}

	@Test
	public void aTagKeepsItsTextAndALinkTakesYouToItsPage() throws Exception {
		Activity reader = noteMode(R.id.mNoteTag);
		// A zero-length stroke places a tag and opens the tag editor.
		stroke(reader, 60, 60, 60, 60);
		TagEditor editor = (TagEditor) reader.findViewById(R.id.mTagEditor);
		assertTrue(editor.isShown());
		editor.mTagText.setText("see p. 14");
		// Hiding the editor ends the edit, and the typed text stays with the tag.
		editor.setVisibility(View.GONE);
		// An empty new tag is taken back.
		stroke(reader, 200, 60, 200, 60);
		editor.setVisibility(View.GONE);
		assertEquals(1, layers(reader));

		click(reader, R.id.mNoteLink);
		// The link covers the box from (100, 200) to (200, 260) and opens a dialog for its target
		// page.
		stroke(reader, 100, 200, 200, 260);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TextView pageNo = (TextView) dialog.findViewById(R.id.etPageNo);
		// The allowed range is the journal's pages, 12 to 15, so 16 is refused with a toast and
		// the dialog stays open, while 14 is accepted and closes it.
		assertEquals("12-15", ((TextView) dialog.findViewById(R.id.page_range)).getText().toString());
		pageNo.setText("16");
		dialog.findViewById(R.id.btnNoteLinkEditOK).performClick();
		assertEquals(reader.getString(R.string.note_pageno_range_error), ShadowToast.getTextOfLatestToast());
		pageNo.setText("14");
		dialog.findViewById(R.id.btnNoteLinkEditOK).performClick();
		assertFalse(dialog.isShowing());
		File file = noteFile(reader);
		// The file gains the tag's text as element content and a link attribute for the page.
		AppDriver.waitFor("the tag and the link", () -> read(file).contains(">see p. 14<") && read(file).contains("link=\"6:14\""));

		click(reader, R.id.mNoteCloseBtn);
		// Outside note mode, a tap at (150, 230), inside the link's box, turns to page 14.
		tap(reader, reader.findViewById(R.id.mNoteContainer), 150, 230);
		pass(200);
		assertEquals("14/15", tip(reader));
	}

	@Test
	public void sharedNotesComeThroughTheCloudNotifyBroadcastAndCannotBeChanged() throws Exception {
		Activity reader = openJournal(AppDriver.signIn("reader01", "pass01"));
		// The cloud service keeps a shared note file and names its users in the broadcast.
		File share = new File(UsersUtil.getUsersRootDir(), "share/" + ssid(reader) + "_zhang.ann");
		// Creates the share folder before writing one shared note for page 14.
		share.getParentFile().mkdirs();
		Files.write(share.toPath(), ("<notes><note type=\"6\" no=\"14\" style=\"4\" color=\"" + 0x80ffff00
				+ "\" width=\"5\" points=\"0.1,0.1 0.5,0.5\"/></notes>").getBytes(StandardCharsets.UTF_8));
		ListView list = noteList(reader, R.id.note_list_lv_list);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.elnoren.reader.permission.CLOUD_NOTIFY");
		reader.sendBroadcast(new Intent("android.intent.action.CLOUD_NOTIFY")); // no extras: nothing to do
		// Type 2 with a share list names the users whose notes are in the share folder.
		reader.sendBroadcast(new Intent("android.intent.action.CLOUD_NOTIFY").putExtra("cloud_notify_type", 2)
				.putExtra("share_list", "zhang"));
		pass(100);
		View popup = latestPopup().getContentView();
		// The note list popup opened earlier switches to others' notes; its user list holds the
		// one named user, and picking that user puts the name in the list's title.
		popup.findViewById(R.id.btnOthersNote).performClick();
		ListView users = (ListView) popup.findViewById(R.id.note_list_lv_users);
		pass(100);
		assertEquals(1, users.getAdapter().getCount());
		shadowOf(users).performItemClick(0);
		pass(100);
		assertTrue(((TextView) popup.findViewById(R.id.note_list_tv_title)).getText().toString().startsWith("zhang"));
		// Choosing the shared note turns to its page, 14, and draws it.
		shadowOf(list).performItemClick(0);
		pass(300);
		assertEquals("14/15", tip(reader));
		assertEquals(1, layers(reader));

		// While others' notes are shown, note mode is refused with a toast and no tools appear.
		click(reader, R.id.go_note_button);
		assertEquals(reader.getString(R.string.switch_note_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(reader.findViewById(R.id.mNoteTools).isShown());
		click(reader, R.id.go_note_list_button);
		// Back on the user's own notes, the list is empty and the shared layer is gone from page
		// 14.
		popup.findViewById(R.id.btnMyNote).performClick();
		pass(100);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, layers(reader));
	}

	@Test
	public void aPdfNoteIsMarkedByALongPressAndShownAgainAfterReopening() throws Exception {
		AppDriver.startServer();
		File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "two.pdf");
		// A minimal two-page PDF with 300 by 400 pages, written as ISO-8859-1 so each character is
		// one byte.
		Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
				+ "2 0 obj <</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>> endobj\n"
				+ "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>> endobj\n"
				+ "4 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]>> endobj\n"
				+ "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		Activity reader = AppDriver.open(view);
		// Opened by VIEW, the PDF shows page 1 of 2 and no note button.
		pass(300);
		assertEquals("1/2", tip(reader));
		assertFalse(reader.findViewById(R.id.go_note_button).isShown());
		View pages = reader.findViewById(R.id.reader_ex_multi_view);
		long t = SystemClock.uptimeMillis();
		// A press at (60, 100) is held for 800 ms of looper clock so it counts as a long press,
		// then dragged to (200, 250) and released to mark an area and show the note text button.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 100, 0));
		pass(800);
		t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 250, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 250, 0));
		assertTrue(reader.findViewById(R.id.btn_view_note_text).isShown());
		File dir = new File(UsersUtil.getCurUserRootDir(), "note");
		// One note file appears in the user's note folder, ending in _txt.ann and recording page 1
		// with style 4.
		AppDriver.waitFor("the note file", () -> dir.list() != null && dir.list().length == 1);
		assertTrue(dir.list()[0].endsWith("_txt.ann"));
		assertTrue(read(new File(dir, dir.list()[0])).contains("no=\"1\" style=\"4\""));

		reader.finish();
		reader = AppDriver.open(view);
		pass(300);
		// After reopening, the note list holds the note; the popup is dismissed so the next tap
		// reaches the page.
		assertEquals(1, noteList(reader, R.id.note_list_lv_list).getAdapter().getCount());
		latestPopup().dismiss();
		pages = reader.findViewById(R.id.reader_ex_multi_view);
		t = SystemClock.uptimeMillis();
		// A short tap at (130, 180), inside the marked area, shows the note text button again.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 130, 180, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 130, 180, 0));
		pass(400);
		assertTrue(reader.findViewById(R.id.btn_view_note_text).isShown());
	}

	/**
	 * Opens the stand-in's journal article as pictures, as the app does: its detail page in the web
	 * viewer (as a search result opens it), then the page's picture-reading link.
	 */
	public static Activity openJournal(Activity main) throws Exception {
		Activity web = AppDriver.open(new Intent(main, WebViewer.class).putExtra("url", JOURNAL));
		WebView page = (WebView) web.findViewById(com.belvoro.capitallib.R.id.wvContent);
		String html;
		// Fetches the detail page directly to read its HTML and find the link a user would tap.
		try (InputStream in = new URL(JOURNAL).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The picture link is the first href containing shownv=false; the page escapes its & as
		// &amp;, which is undone before the link is passed on.
		Matcher link = Pattern.compile("href=\"([^\"]*shownv=false[^\"]*)\"").matcher(html);
		assertTrue(link.find());
		// Handing the link to the viewer's WebViewClient acts as a tap on it, and the reader is
		// started from main.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1).replace("&amp;", "&"));
		AppDriver.waitFor("the reader", () -> shadowOf(main).peekNextStartedActivity() != null);
		Activity reader = AppDriver.next(main);
		// The page tip fills in once the first page is shown, and 300 ms more pass after that.
		AppDriver.waitFor("the first page", () -> tip(reader).length() > 0);
		pass(300);
		return reader;
	}

	/** Lets ms of the main looper's clock pass (delayed taps, long presses, curls), a step at a time. */
	public static void pass(int ms) throws InterruptedException {
		// Advances in 50 ms steps, rounding up: 100 gives two steps and 130 gives three (150 ms).
		// Each step also sleeps 10 ms of real time so work on other threads can keep pace with the
		// looper clock.
		for (int i = 0; i < ms; i += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	public static String tip(Activity reader) {
		// The page tip, in the form page/count, such as 12/15.
		return ((TextView) reader.findViewById(R.id.read_page_tip)).getText().toString();
	}

	/** The picture journal in note mode with the tool (id) chosen. */
	private static Activity noteMode(int tool) throws Exception {
		// Signs in, opens the journal on page 12 and enters note mode with the given tool.
		Activity reader = openJournal(AppDriver.signIn("reader01", "pass01"));
		click(reader, R.id.go_note_button);
		click(reader, tool);
		return reader;
	}

	private static File noteFile(Activity reader) {
		// The current user's note file for this book, note/<ssid>.ann under the user's folder.
		return new File(UsersUtil.getCurUserRootDir(), "note/" + ssid(reader) + ".ann");
	}

	private static String ssid(Activity reader) {
		// The ssid comes from the PathResponse the reader was started with under resdata.
		return ((PathResponse) reader.getIntent().getSerializableExtra("resdata")).getSSId();
	}

	/** A finger's tap on the view, as on the screen. */
	private static void click(Activity reader, int id) throws InterruptedException {
		View v = reader.findViewById(id);
		// Taps the view's centre; for a 100 by 40 button that is (50, 20) within it.
		tap(reader, v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A tap at (x, y) of the view, through the window: what is off the screen can't be tapped. */
	public static void tap(Activity reader, View v, float x, float y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		View decor = reader.getWindow().getDecorView();
		int[] at = new int[2];
		// Offsets the point by the view's place in the window, so for a view at (0, 200) a tap at
		// (150, 30) is sent at (150, 230).
		v.getLocationInWindow(at);
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// The up comes 50 ms after the down, then 100 ms of looper clock pass.
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		pass(100);
	}

	/** A finger on the note surface from (x0, y0) to (x1, y1). */
	private static void stroke(Activity reader, float x0, float y0, float x1, float y1) {
		// Sends one move straight to the end point, all at the same time, to the note view in its
		// own coordinates; equal points make the zero-length stroke used for tags.
		View v = reader.findViewById(R.id.mNoteView);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The note layers shown over the page. */
	private static int layers(Activity reader) {
		// Counts only NoteLayer and TagLayer children, leaving any other views in the container
		// out.
		ViewGroup container = (ViewGroup) reader.findViewById(R.id.mNoteContainer);
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof NoteLayer || container.getChildAt(i) instanceof TagLayer)
				n++;
		return n;
	}

	private static PopupWindow latestPopup() {
		// The popup the app showed last, taken from the shadow application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the note list and returns its list view (id). */
	private static ListView noteList(Activity reader, int id) throws InterruptedException {
		click(reader, R.id.go_note_list_button);
		// Taps the note list button, then finds the list in the popup that opens.
		return (ListView) latestPopup().getContentView().findViewById(id);
	}

	private static String read(File file) {
		try {
			// A missing or unreadable file reads as empty, so waitFor can poll before the file is
			// written.
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
