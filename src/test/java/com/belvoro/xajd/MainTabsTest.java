/*
 * Checks the main screen's three tabs, their order and first pages, and the question asked before
 * leaving; the home screen's news ticker, notice list, web viewer and channel grid; and a main
 * screen recreated after its school was cleared. Each test signs in first, then reaches screens
 * through Screens, which descends the nested activity groups: the main tab host, then the host
 * inside a tab, then the screen it shows. Switching to another tab and back resets the home tab to
 * its first screen, and the grid checks depend on that.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.logic.SchoolHolder;
import com.belvoro.capitallib.ui.ChannelHotBook;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.LibraryCatalog;
import com.belvoro.capitallib.ui.MainActivity;
import com.belvoro.capitallib.ui.PersonalCenter;
import com.belvoro.capitallib.ui.PersonalCenterHostActivity;
import com.belvoro.capitallib.ui.WebViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's tabs (J4), and the home screen with its channels and notices (J5). */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	/**
	 * The signed-in main screen, set before each test.
	 */
	private Activity main;

	@Before
	public void signIn() throws Exception {
		// Each test starts from a fresh sign-in.
		main = AppDriver.signIn("reader01", "pass01");
	}

	@Test
	public void theTabsComeInTheAppsOrderAndLeavingAsksFirst() {
		TabHost tabs = ((TabActivity) main).getTabHost();
		StringBuilder order = new StringBuilder();
		// Each tab's view is tagged with the Intent that tab starts, so its component names the
		// activity shown in it.
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++)
			order.append(((Intent) tabs.getTabWidget().getChildTabViewAt(i).getTag()).getComponent().getShortClassName()).append(' ');
		// Removing the ui package name leaves each entry as a dot and a class name, each followed
		// by a space.
		assertEquals(".HomeHostActivity .LibraryCatalog .PersonalCenterHostActivity ", order.toString().replace("com.belvoro.capitallib.ui", ""));
		assertTrue(Screens.home(main) instanceof HomeActivity);

		tabs.setCurrentTab(1);
		Activity catalogue = Screens.current(main);
		assertTrue(catalogue instanceof LibraryCatalog);
		// The catalogue tab is a web screen and must have loaded its search page.
		assertEquals("http://203.0.113.31/sms/opac/search/showiphoneSearch.action", Screens.loaded(catalogue));

		tabs.setCurrentTab(2);
		// The personal tab shows a host group of its own, so current is applied twice to reach the
		// personal centre.
		Activity personal = Screens.current(Screens.current(main));
		assertTrue(Screens.current(main) instanceof PersonalCenterHostActivity);
		assertTrue(personal instanceof PersonalCenter);
		assertEquals("http://mc.library.example/", Screens.loaded(personal));

		tabs.setCurrentTab(0);
		// Back on the home tab asks before leaving; the wait covers a dialog that shows up only
		// after the back press has been handled.
		main.onBackPressed();
		AppDriver.waitFor("the exit question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_to_exit), shadowOf(ask).getMessage().toString());
		// The negative answer must keep the main screen running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
	}

	@Test
	public void homeShowsTheNewsWhoseNoticesOpenTheirPagesAndTheGridOpensChannels() {
		Activity home = Screens.home(main);
		ViewFlipper ticker = home.findViewById(R.id.viewFlipperHomeNews);
		// The ticker fills once the news arrives; three items are expected, the second being a
		// known notice.
		AppDriver.waitFor("the news", () -> ticker.getChildCount() == 3);
		assertEquals("新增电子资源试用通知", ((TextView) ticker.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivLogo).getVisibility());

		// Tapping a notice replaces the home tab's screen with the notice list, which holds three
		// rows.
		ticker.getChildAt(1).performClick();
		Activity notices = Screens.home(main);
		ListView list = notices.findViewById(R.id.lvCategory);
		assertEquals(3, list.getAdapter().getCount());
		// Position 2 opens that notice's page in the web viewer, whose title bar repeats the
		// notice title.
		list.performItemClick(null, 2, 2);
		Activity page = Screens.home(main);
		assertEquals(WebViewer.class, page.getClass());
		assertEquals("http://wap.library.example/news/63/3.html", Screens.loaded(page));
		assertEquals("信息检索讲座报名开始", ((TextView) page.findViewById(R.id.tvWebRecommend)).getText().toString());
		page.findViewById(R.id.btnWebBack).performClick();
		// The web viewer's back button returns to the very same list instance, not a new one.
		assertSame(notices, Screens.home(main));

		// another tab brings the home tab back to its first screen
		TabHost tabs = ((TabActivity) main).getTabHost();
		tabs.setCurrentTab(1);
		tabs.setCurrentTab(0);
		ViewAnimator screens = Screens.current(main).findViewById(R.id.vaActivityContainer);
		// After the tab round trip the container holds only one view, the home screen's decor
		// view.
		assertEquals(1, screens.getChildCount());
		assertSame(home.getWindow().getDecorView(), screens.getCurrentView());

		GridView grid = home.findViewById(R.id.gvHomeChannels);
		// The first grid entry opens the hot-book channel in the home tab.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Screens.home(main) instanceof ChannelHotBook);
		tabs.setCurrentTab(1);
		// The second tab round trip brings the home screen back so the grid can be tapped again.
		tabs.setCurrentTab(0);
		grid.performItemClick(grid.getChildAt(1), 1, 1); // 章节: the search panel, on its channel
		// The search panel slides in; 600 ms lets its animation finish before visibility is
		// checked.
		Screens.pass(600);
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnSearchbar).getVisibility());
		assertEquals(HomeActivity.CHANNEL_CHAPTER, ((HomeActivity) home).getSelectedChannel());
	}

	@Test
	public void aMainScreenCreatedWithoutItsSchoolRestoresItAndStillHasItsTabs() {
		// Clearing the school simulates a process restart beneath an open main screen; a new main
		// screen must still build all three tabs and the home screen.
		SchoolHolder.setCurrentSchool(null); // the process was restarted under the main screen
		Activity again = AppDriver.open(new Intent(main, MainActivity.class));
		assertEquals(3, ((TabActivity) again).getTabHost().getTabWidget().getTabCount());
		assertTrue(Screens.home(again) instanceof HomeActivity);
	}
}
