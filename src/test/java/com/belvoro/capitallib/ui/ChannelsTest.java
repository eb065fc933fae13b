/*
 * Walks the home grid's book, journal and newspaper channels and the book category screens under
 * Robolectric, using HomeDriver to open entries, tap items and go back. Channel pages and lists
 * load later, so each check first waits for the pager's page count or a list's rows. It then reads
 * the grid items' bookInfo maps, the results' resultInfo maps and the search intents' extras,
 * which carry the URL formats of WebInterfaces.
 */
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
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.document.SearchResultInfo;
import com.belvoro.xajd.AppDriver;
import com.belvoro.xajd.HomeDriver;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The hot books, journals and newspapers channels of the home grid, and the book categories. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	@Test
	public void theBookChannelPagesItsHotBooksAndOpensABooksDetail() throws Exception {
		ChannelActivity channel = (ChannelActivity) openFromHome("图书");
		assertTrue(channel instanceof ChannelHotBook);
		// 9 books, 6 a page, most read first; a dot a page, the current one white
		ViewPager pager = awaitPages(channel, 2);
		assertEquals("中国历史概要", titleAt(grid(channel, 0), 0));
		// Page 1 holds the 3 books left after the first 6.
		assertEquals(3, grid(channel, 1).getCount());
		assertDots(channel, 0);
		// Tapping the second dot moves the pager and whitens that dot.
		channel.indicators.get(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertDots(channel, 1);

		// A book on page 1 opens its detail page, and back returns to this same channel instance.
		tap(grid(channel, 1), 0);
		HomeDriver.assertShowsPage("计算机网络基础");
		assertSame(channel, back());
	}

	@Test
	public void eachChannelSearchesItsOwnKind() throws Exception {
		// The keyword is URL-encoded in gb2312, so the expected searchPath is the format filled
		// with that encoding.
		String kw = URLEncoder.encode("历史", "gb2312");
		Activity channel = openFromHome("图书");
		Activity results = search(channel, "历史");
		Bundle extras = results.getIntent().getExtras();
		assertEquals(String.format(WebInterfaces.URL_SEARCH, kw), extras.getString("searchPath"));
		assertEquals("book", extras.getString("type"));
		assertEquals("图书搜索", text(results, R.id.tvTitle));
		assertRows(results, 7, 5, "中国历史概要");
		// The search box is emptied once a search has run.
		assertEquals("", text(channel, R.id.etHotBookSearchBox));

		assertSame(channel, back());
		// With the box empty, search stays on the channel and shows a toast asking for input.
		assertSame(channel, click(R.id.btnSearch));
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		// One back reaches home, from which the journal entry is opened.
		back();
		results = search(HomeDriver.openEntry("期刊"), "历史");
		assertEquals(String.format(WebInterfaces.JourURL_SEARCH, kw), results.getIntent().getStringExtra("searchPath"));
		assertEquals("期刊搜索", text(results, R.id.tvTitle));
		assertRows(results, 2, 2, "地方历史研究的新方法");

		// Two backs go from the results to the journal channel, then home.
		back();
		back();
		results = search(HomeDriver.openEntry("报纸"), "历史");
		assertEquals(String.format(WebInterfaces.NEWSPAPERURL_SEARCH, kw), results.getIntent().getStringExtra("searchPath"));
		assertEquals("报纸搜索", text(results, R.id.tvTitle));
		assertRows(results, 1, 1, "博物馆里的历史课");
	}

	@Test
	public void theBookCategoriesListTheirBooks() throws Exception {
		openFromHome("图书");
		Activity categories = click(R.id.btnHotBookCategory);
		assertTrue(categories instanceof CategoryActivity);
		ListView list = (ListView) categories.findViewById(R.id.lvCategory);
		// The category list loads later, so the test waits for its 3 rows.
		waitForItems(list, 3);

		Activity books = tap(list, 2);
		// Row 2 is the category with code K, whose books come from a search at BOOK_CATEGORY_URL.
		assertEquals(String.format(WebInterfaces.BOOK_CATEGORY_URL, "K"), books.getIntent().getStringExtra("searchPath"));
		assertEquals("历史、地理", text(books, R.id.tvTitle));
		assertRows(books, 7, 5, "中国历史概要");

		assertSame(categories, back());
		// a category with no books: no rows, a count of 0 and no "more"
		Activity none = tap(list, 0);
		assertEquals("文学", text(none, R.id.tvTitle));
		// The count arrives after the screen opens, so the test waits for any text before
		// comparing.
		AppDriver.waitFor("the count", () -> text(none, R.id.tvSearchRstCount).length() > 0);
		assertEquals("共0条结果", text(none, R.id.tvSearchRstCount));
		assertEquals(0, ((ListView) none.findViewById(R.id.lvSearchRst)).getCount());
	}

	@Test
	public void theJournalAndNewspaperChannelsOpenTheirCovers() throws Exception {
		Activity journals = openFromHome("期刊");
		Activity journal = openFirstCover(journals, "图书馆学报");
		// The channel header shows the journal channel's name.
		assertEquals("期刊", text(journals, R.id.tvHotBookRecommend));
		assertTrue(journal instanceof JourContentActivity);
		// The cover passes the journal id as magid, and the detail screen shows its ISSN and
		// catalog fields.
		assertEquals("M001", journal.getIntent().getStringExtra("magid"));
		assertEquals("1001-0001", text(journal, R.id.jcissndata));
		assertEquals("旬刊", text(journal, R.id.jccatalogsdata));

		back();
		back();
		Activity paper = openFirstCover(HomeDriver.openEntry("报纸"), "光明日报");
		assertTrue(paper instanceof NPDetailInfoActivity);
		assertEquals("N001", paper.getIntent().getStringExtra("npId"));
		assertEquals("日报", text(paper, R.id.jclanguagedata));
		assertEquals("0000-0001", text(paper, R.id.jcissndata));
	}

	@Test
	public void theChapterChannelStartsFromItsIntent() throws Exception {
		openFromHome("图书");
		// The chapter channel is started straight through the host's switchActivity, with the
		// chapter URL for 1 as its url extra.
		Intent intent = new Intent(current(), ChannelHotChapter.class).putExtra("url",
				String.format(WebInterfaces.URL_CHAPTER, 1));
		HomeDriver.host().switchActivity("ChannelHotChapter", intent);
		ChannelActivity chapters = (ChannelActivity) current();
		awaitPages(chapters, 2);
		assertEquals("章节", text(chapters, R.id.tvHotBookRecommend));
		// The chapter channel hides the category button.
		assertEquals(View.GONE, chapters.findViewById(R.id.btnHotBookCategory).getVisibility());
	}

	// ---------- helpers ----------

	/** Waits for the channel's two pages; returns the screen its first cover opens. */
	private static Activity openFirstCover(Activity channel, String title) {
		awaitPages((ChannelActivity) channel, 2);
		assertEquals(title, titleAt(grid((ChannelActivity) channel, 0), 0));
		return tap(grid((ChannelActivity) channel, 0), 0);
	}

	private static ViewPager awaitPages(ChannelActivity channel, int pages) {
		ViewPager pager = (ViewPager) channel.findViewById(R.id.vpHotBooks);
		// The pager may have no adapter yet, hence the null check; once both pages exist, the
		// progress bar must be gone.
		AppDriver.waitFor(pages + " pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages);
		assertEquals(View.GONE, channel.findViewById(R.id.pbChannelWait).getVisibility());
		return pager;
	}

	private static GridView grid(ChannelActivity channel, int page) {
		// pageList holds one view per pager page, each with its own grid.
		return (GridView) channel.pageList.get(page).findViewById(R.id.gvHotBooks);
	}

	private static String titleAt(AdapterView<?> grid, int position) {
		// Grid items are maps carrying a BookInfo under bookInfo.
		return ((BookInfo) ((Map<?, ?>) grid.getItemAtPosition(position)).get("bookInfo")).getTitle();
	}

	/** One dot a page, the current page's white. */
	private static void assertDots(ChannelActivity channel, int current) {
		assertEquals(channel.pageList.size(), channel.llIndicators.getChildCount());
		for (int i = 0; i < channel.indicators.size(); i++) {
			ImageView dot = channel.indicators.get(i);
			// Robolectric's shadow tells which drawable resource each dot was made from.
			assertEquals(i == current ? R.drawable.guide_dot_white : R.drawable.guide_dot_black,
					shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}

	private static Activity search(Activity channel, String keyword) {
		((EditText) channel.findViewById(R.id.etHotBookSearchBox)).setText(keyword);
		Activity results = click(R.id.btnSearch);
		assertTrue(results instanceof SearchResultActivity);
		return results;
	}

	/** The results screen counts hits, shows rows (the first titled first) of them. */
	static void assertRows(Activity results, int hits, int rows, String first) {
		ListView list = (ListView) results.findViewById(R.id.lvSearchRst);
		// rows is the loaded list length and hits the count in the header; they differ when there
		// are more hits than rows, as with 7 and 5.
		waitForItems(list, rows);
		assertEquals("共" + hits + "条结果", text(results, R.id.tvSearchRstCount));
		assertEquals(first, ((SearchResultInfo) ((Map<?, ?>) list.getItemAtPosition(0)).get("resultInfo")).getTitle());
	}
}
