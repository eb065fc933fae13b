package com.belvoro.capitallib.ui;

import static com.belvoro.xajd.HomeDriver.back;
import static com.belvoro.xajd.HomeDriver.click;
import static com.belvoro.xajd.HomeDriver.current;
import static com.belvoro.xajd.HomeDriver.openFromHome;
import static com.belvoro.xajd.HomeDriver.tap;
import static com.belvoro.xajd.HomeDriver.text;
import static com.belvoro.xajd.HomeDriver.waitForItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.JourCatalogInfo;
import com.belvoro.capitallib.widget.WheelView;
import com.belvoro.xajd.AppDriver;
import com.belvoro.xajd.HomeDriver;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Journals: categories, the journals of a category, a journal's articles, its years and issues. */
@RunWith(RobolectricTestRunner.class)
public class JournalsTest {

	@Test
	public void aJournalIsReachedByCategoryAndBrowsedByYearAndIssue() throws Exception {
		openFromHome("期刊");
		Activity categories = click(R.id.btnHotBookCategory);
		assertEquals("期刊分类", text(categories, R.id.tvCateTitle));
		ListView list = (ListView) categories.findViewById(R.id.lvCategory);
		waitForItems(list, 3);

		// the journals of a category, a page of 4 and then "more"
		Activity journals = tap(list, 0);
		assertTrue(journals instanceof JourListActivity);
		ListView rows = (ListView) journals.findViewById(R.id.lvSearchRst);
		waitForItems(rows, 4);
		assertEquals("共5条结果", text(journals, R.id.tvSearchRstCount));
		click(R.id.btnMore);
		waitForItems(rows, 5);
		assertEquals(0, rows.getFooterViewsCount());
		// the home tab stopped and started again reloads the first page, and "more" goes on
		HomeDriver.host().getLocalActivityManager().dispatchStop();
		HomeDriver.host().getLocalActivityManager().dispatchResume();
		waitForItems(rows, 4);
		click(R.id.btnMore);
		waitForItems(rows, 5);

		// the journal: its header and its articles, newest issue first, 4 a page
		Activity journal = tap(rows, 0);
		assertTrue(journal instanceof JourContentActivity);
		assertEquals("图书馆学报", text(journal, R.id.jcTitle));
		ListView articles = (ListView) journal.findViewById(R.id.jclistview);
		waitForItems(articles, 4);
		assertEquals("2013.13   刊内文章", text(journal, R.id.jcqihao));
		assertSame(journal, tap(articles, 0)); // the header row opens nothing
		for (int shown : new int[] { 8, 12, 15 }) {
			click(R.id.btnMore);
			waitForItems(articles, shown);
		}
		assertEquals(0, articles.getFooterViewsCount());
		tap(articles, 1);
		HomeDriver.assertShowsPage("信息素养教育");
		assertSame(journal, back());

		// past issues: the years on the wheel, the issues of the newest in pages of 12
		JourYearActivity years = (JourYearActivity) click(R.id.jcbutton);
		awaitIssues(years, 13);
		assertEquals("[2013, 2012, 2011]", years.list.toString());
		assertEquals(2, years.pageList.size());
		assertEquals(2, years.llIndicators.getChildCount());
		GridView secondPage = (GridView) years.pageList.get(1).findViewById(R.id.gvHotBooks);
		assertEquals("第13期", ((JourCatalogInfo) secondPage.getItemAtPosition(0)).getName());

		// an issue's articles, then one of them
		Activity issue = tap(secondPage, 0);
		assertEquals("图书馆学报>第13期", text(issue, R.id.tvTitle));
		ChannelsTest.assertRows(issue, 2, 2, "信息素养教育");
		tap((ListView) issue.findViewById(R.id.lvSearchRst), 1);
		HomeDriver.assertShowsPage("图书馆建筑设计");
		back();
		assertSame(years, back());

		// turning the wheel by a year shows that year's issues
		WheelView wheel = (WheelView) years.findViewById(R.id.city);
		turn(wheel, 1);
		assertEquals(1, wheel.getCurrentItem());
		awaitIssues(years, 1);
		assertEquals("第36期", years.dataList.get(0).getName());
		assertEquals(1, years.pageList.size());

		// a year with no issues shows none, and the years stay on the wheel
		turn(wheel, 1);
		awaitIssues(years, 0);
		assertEquals(0, years.pageList.size());
		turn(wheel, -1);
		awaitIssues(years, 1);
	}

	@Test
	public void theIssueNumbersScreenStartsFromItsIntent() throws Exception {
		openFromHome("期刊");
		String issues = WebInterfaces.JOURNAL_URL_HOST
				+ "views/specific/mobilejson/searchJourInfobyjson.jsp?magid=M001&year=2012";
		HomeDriver.host().switchActivity("JourIssueNumberActivity",
				new Intent(current(), JourIssueNumberActivity.class).putExtra("jourIssueNumberUrl", issues)
						.putExtra("title", "图书馆学报"));
		ListView list = (ListView) current().findViewById(R.id.lvCatalog);
		waitForItems(list, 1);
		Activity issue = tap(list, 0);
		assertEquals("图书馆学报>第36期", text(issue, R.id.tvTitle));
		ChannelsTest.assertRows(issue, 1, 1, "年度回顾");
	}

	private static void awaitIssues(JourYearActivity years, int count) {
		AppDriver.waitFor(count + " issues", () -> years.dataList.size() == count
				&& years.findViewById(R.id.pbCateWait).getVisibility() == View.GONE);
		ViewPager pager = (ViewPager) years.findViewById(R.id.catapage);
		assertEquals(years.pageList.size(), pager.getAdapter().getCount());
	}

	/** Drags the wheel up by that many items, slowly, and lets it settle. */
	static void turn(WheelView wheel, int items) {
		float step = wheel.getHeight() / 5f * items;
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, y - step * i / 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - step, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
