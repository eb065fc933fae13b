package com.belvoro.capitallib.bookshelf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvoro.capitallib.R;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/**
 * Reads and works the shelf screen in tests the way its user does.
 */
public final class ShelfDriver {

	private ShelfDriver() {
	}

	/** Lets the screen's animations (mask, panel, flip) run to their end. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The book views of the shown style (grid or list). */
	private static ViewGroup shown(Activity shelf) {
		View grid = shelf.findViewById(R.id.bookshelf);
		return (ViewGroup) (grid != null && grid.isShown() ? grid : shelf.findViewById(R.id.booklist));
	}

	/** "grid:" or "list:", then the titles of the shown books, in order. */
	public static String titles(Activity shelf) {
		ViewGroup shown = shown(shelf);
		StringBuilder s = new StringBuilder(shown.getId() == R.id.bookshelf ? "grid:" : "list:");
		for (int i = 0; i < shown.getChildCount(); i++)
			s.append(((BookView) shown.getChildAt(i)).getBook().title).append(';');
		return s.toString();
	}

	public static BookView bookView(Activity shelf, String title) {
		ViewGroup shown = shown(shelf);
		for (int i = 0; i < shown.getChildCount(); i++)
			if (((BookView) shown.getChildAt(i)).getBook().title.equals(title))
				return (BookView) shown.getChildAt(i);
		throw new AssertionError("no book " + title + " in " + titles(shelf));
	}

	/** Long-presses the view and picks the menu item of that title. */
	public static void menu(View view, String item) {
		assertTrue(view.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			all.append(items.getItemAtPosition(i)).append(';');
			if (item.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no " + item + " in " + all);
	}
}
