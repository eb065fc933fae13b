/*
 * Switches a picture journal from flip to curl mode through the reading settings, then checks that
 * taps curl its pages within their range. The journal opens on page 12 of 15, where a left tap
 * does nothing. Right taps reach 15, a right tap at 15 stays put and shows the end-page toast, and
 * a left tap goes back. Each tap is followed by 900 ms of looper clock, and turned keeps the clock
 * running while waitFor polls.
 */
package com.elnoren.reader.curl;

import static com.elnoren.reader.note.NotesTest.pass;
import static com.elnoren.reader.note.NotesTest.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.belvoro.xajd.AppDriver;
import com.elnoren.reader.note.NotesTest;
import com.elnoren.reader.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurlModeTest {

	@Test
	public void tapsCurlThePagesOfAPictureJournalButNotPastItsLastPage() throws Exception {
		Activity flip = NotesTest.openJournal(AppDriver.signIn("reader01", "pass01"));
		// The reading settings' first page mode is curl: it is kept as ReadMode 1 and the book opens again.
		flip.findViewById(R.id.btn_read_settings).performClick();
		ListView modes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.page_mode);
		// Lets 100 ms of main looper work run before the list item is clicked.
		pass(100);
		shadowOf(modes).performItemClick(0);
		assertEquals(1, flip.getSharedPreferences("ss_Config", Context.MODE_PRIVATE).getInt("ReadMode", 0));
		// The flip reader finishes, and the curl reader is the activity it started.
		Activity reader = AppDriver.next(flip);
		AppDriver.waitFor("the first page", () -> tip(reader).length() > 0);
		pass(300);
		// In curl mode the flip view and the note button are hidden.
		assertTrue(reader.findViewById(R.id.curl).isShown());
		assertFalse(reader.findViewById(R.id.reader_ex_multi_view).isShown());
		assertFalse(reader.findViewById(R.id.go_note_button).isShown());
		assertEquals("12/15", tip(reader));
		tap(reader, 10);
		assertEquals("12/15", tip(reader));
		int right = reader.getWindow().getDecorView().getWidth() - 10;
		for (String page : new String[] { "13/15", "14/15", "15/15" }) {
			tap(reader, right);
			AppDriver.waitFor("page " + page, () -> turned(reader, page));
		}
		// Reaching 15/15 shows no toast; only the tap past it does.
		assertNull(ShadowToast.getTextOfLatestToast());
		tap(reader, right);
		assertEquals("15/15", tip(reader));
		assertEquals(reader.getString(R.string.read_tip_endpage), ShadowToast.getTextOfLatestToast());
		tap(reader, 10);
		AppDriver.waitFor("page 14/15", () -> turned(reader, "14/15"));
	}

	private static void tap(Activity reader, float x) throws InterruptedException {
		View decor = reader.getWindow().getDecorView();
		// Taps through the decor view at half its height, then passes 900 ms so a curl that has
		// started can run its course.
		NotesTest.tap(reader, decor, x, decor.getHeight() / 2);
		pass(900);
	}

	/** Whether the curl has come to the page, letting the curl's clock go on until it has. */
	private static boolean turned(Activity reader, String page) {
		// turned declares no checked exception so that it can serve inside a waitFor lambda; an
		// interrupt is rethrown as an AssertionError.
		try {
			pass(100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return tip(reader).equals(page);
	}
}
