package com.belvoro.capitallib.ui;

import static com.belvoro.xajd.HomeDriver.back;
import static com.belvoro.xajd.HomeDriver.click;
import static com.belvoro.xajd.HomeDriver.openFromHome;
import static com.belvoro.xajd.HomeDriver.tap;
import static com.belvoro.xajd.HomeDriver.text;
import static com.belvoro.xajd.HomeDriver.waitForItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.widget.WheelView;
import com.belvoro.xajd.AppDriver;
import com.belvoro.xajd.HomeDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Newspapers: the directory, a paper's articles and its calendar of issues. */
@RunWith(RobolectricTestRunner.class)
public class NewspapersTest {

	@Test
	public void aNewspaperIsReachedByTheDirectoryAndBrowsedByDate() throws Exception {
		openFromHome("报纸");
		Activity directory = click(R.id.btnHotBookCategory);
		assertEquals("报纸导航", text(directory, R.id.tvCateTitle));
		ListView papers = (ListView) directory.findViewById(R.id.lvSearchRst);
		waitForItems(papers, 4);
		assertEquals("共7条结果", text(directory, R.id.tvSearchRstCount));
		click(R.id.btnMore);
		waitForItems(papers, 7);

		// the paper: its header and its articles, newest first, 4 a page, also when the answer
		// comes before the screen handles what it posted
		Activity paper = afterAnswers(() -> tap(papers, 0));
		assertTrue(paper instanceof NPDetailInfoActivity);
		assertEquals("光明日报", text(paper, R.id.jcTitle));
		ListView articles = (ListView) paper.findViewById(R.id.jclistview);
		waitForItems(articles, 4);
		assertEquals(" 2013.03.15   报内文章 ", text(paper, R.id.jcqihao));
		afterAnswers(() -> click(R.id.btnMore));
		waitForItems(articles, 5);
		assertEquals(View.GONE, paper.findViewById(R.id.btnMore).getVisibility());
		// the header row opens nothing
		assertSame(paper, tap(articles, 0));
		tap(articles, 1);
		HomeDriver.assertShowsPage("春季农业生产全面展开");
		assertSame(paper, back());

		// the calendar opens at the newest month and marks its days with an issue
		Activity calendar = click(R.id.jcbutton);
		assertTrue(calendar instanceof NPCalendarActivity);
		assertEquals("光明日报", text(calendar, R.id.tvNpCalendarTitle));
		GridView days = awaitMonth(calendar, "2013年3月");
		assertEquals("[14, 15]", marked(days).toString());
		// week names first (Sunday to Saturday), then the days: 1 March 2013 is a Friday
		assertEquals(5, position(days, 1) % 7);
		// a day without an issue does nothing; a day with one lists its articles
		assertSame(calendar, tap(days, position(days, 13)));
		Activity issue = tap(days, position(days, 15));
		assertEquals(String.format(WebInterfaces.NP_DATA_LIST_URL, "N001", 2013, 3, 15),
				issue.getIntent().getStringExtra("searchPath"));
		assertEquals("光明日报 2013.03.15", text(issue, R.id.tvTitle));
		ChannelsTest.assertRows(issue, 2, 2, "春季农业生产全面展开");
		assertSame(calendar, back());

		// the arrows step a month; a month with no issue marks nothing
		click(R.id.ibtnPreviousMonth);
		assertEquals("[28]", marked(awaitMonth(calendar, "2013年2月")).toString());
		click(R.id.ibtnPreviousMonth);
		assertEquals("[]", marked(awaitMonth(calendar, "2013年1月")).toString());

		// year and month on the wheels, newest first
		click(R.id.setCalendarYearMonth);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		WheelView years = (WheelView) dialog.findViewById(R.id.yearWheelView);
		WheelView months = (WheelView) dialog.findViewById(R.id.monthWheelView);
		NPCalendarActivity screen = (NPCalendarActivity) calendar;
		assertEquals(0, years.getCurrentItem());
		AppDriver.waitFor("the months of 2013", () -> screen.dialogMonths.size() == 2);
		JournalsTest.turn(years, 1);
		AppDriver.waitFor("the months of 2012", () -> screen.dialogMonths.toString().equals("[11]"));
		assertEquals(0, months.getCurrentItem());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[31]", marked(awaitMonth(calendar, "2012年12月")).toString());
	}

	/** Runs the action, then lets the paper's fetch end before the main looper runs again. */
	private static Activity afterAnswers(Runnable action) throws InterruptedException {
		action.run();
		for (Thread fetch : Thread.getAllStackTraces().keySet())
			if (fetch instanceof NPDetailInfoActivity.GetCatalogDataThread)
				fetch.join();
		return HomeDriver.current();
	}

	/** Waits for the month's marks; returns its day grid. */
	private static GridView awaitMonth(Activity calendar, String month) {
		AppDriver.waitFor(month, () -> text(calendar, R.id.tvYearMonth).equals(month)
				&& calendar.findViewById(R.id.calendarWait).getVisibility() == View.GONE);
		return (GridView) calendar.findViewById(R.id.calendar);
	}

	private static int position(GridView days, int day) {
		for (int i = 0; i < days.getCount(); i++)
			if (Integer.valueOf(day).equals(days.getItemAtPosition(i)))
				return i;
		throw new AssertionError("no day " + day);
	}

	/** The days that can be tapped. */
	private static List<Integer> marked(GridView days) {
		List<Integer> marked = new ArrayList<Integer>();
		for (int i = 0; i < days.getCount(); i++)
			if (days.getAdapter().isEnabled(i))
				marked.add((Integer) days.getItemAtPosition(i));
		return marked;
	}
}
