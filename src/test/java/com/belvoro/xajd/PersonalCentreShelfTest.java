/*
 * Puts one book into the shelf store, signs in, and opens the personal tab, whose forward button
 * must bring up the bookshelf inside that tab's host group, listing the book. The Recent button
 * and each Back button then step through the same activity instances inside the host.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.settle;
import static com.belvoro.capitallib.bookshelf.ShelfDriver.titles;

import android.app.Activity;
import android.app.ActivityGroup;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.bookshelf.BookShelf;
import com.belvoro.capitallib.bookshelf.RecentBookActivity;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.PersonalCenter;
import com.belvoro.capitallib.ui.PersonalCenterHostActivity;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.application.RoboApplication;

@RunWith(RobolectricTestRunner.class)
public class PersonalCentreShelfTest {

	/**
	 * Read again at each call, so it always gives whatever the personal host shows at that moment.
	 */
	private static Activity personalTab() {
		return ((ActivityGroup) PersonalCenterHostActivity.context).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void thePersonalCentreShowsTheShelfInItsTab() throws Exception {
		MainActivity main = (MainActivity) AppDriver.signIn("reader01", "pass01");
		Book book = new Book();
		book.ssid = 21;
		book.title = "Shelved";
		((RoboApplication) main.getApplication()).getInjector().getInstance(IShelfDao.class).insert(book);
		main.setCurrentTabByTag(MainActivity.TAG_PERSONAL);
		Activity centre = personalTab();
		assertTrue(centre instanceof PersonalCenter);
		centre.findViewById(R.id.btnWebForward).performClick();
		// Lets the shelf finish starting and loading its books before it is inspected.
		settle();
		Activity shelf = personalTab();
		assertTrue(shelf instanceof BookShelf);
		// Its parent is the host group, so the shelf runs inside the tab rather than as a separate
		// window.
		assertSame(PersonalCenterHostActivity.context, shelf.getParent());
		assertEquals("grid:Shelved;", titles(shelf));

		shelf.findViewById(R.id.btnRecent).performClick();
		assertTrue(personalTab() instanceof RecentBookActivity);
		personalTab().findViewById(R.id.btnBack).performClick();
		// Back from the recent books returns the same shelf instance, and Back from the shelf the
		// same personal centre.
		assertSame(shelf, personalTab());
		shelf.findViewById(R.id.btnBack).performClick();
		assertSame(centre, personalTab());
	}
}
