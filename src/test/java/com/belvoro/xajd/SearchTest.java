/*
 * Runs searches from the home screen's search bar, one channel at a time through Screens.search,
 * and checks each result screen's title, count text and rows. rows renders every result row to
 * "title / second line" text, open taps a row and returns the home tab's new screen, and back
 * returns to the home screen so another search can start. Book searches also cover paging, sorting
 * by time and the keyword shown in the personal centre's history; chapter rows start the reader at
 * a page; news and web channels open pages.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.WebInterfaces;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.WebViewer;
import com.belvoro.capitallib.util.NetUtil;
import com.elnoren.pathserver.PathRequestActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Searches from the home screen's search bar in each channel (J6), and news and web pages (J7). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The signed-in main screen, set before each test.
	 */
	private Activity main;

	@Before
	public void signIn() throws Exception {
		// Each test signs in afresh so search history and tab state start the same way.
		main = AppDriver.signIn("reader01", "pass01");
	}

	/** The rows the result list shows: their title and second line. */
	private static String rows(Activity results) {
		ListView list = results.findViewById(R.id.lvSearchRst);
		StringBuilder rows = new StringBuilder();
		// Footers are left out, so only result rows are rendered; getView with no recycled view
		// builds each row afresh.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			TextView second = row.findViewById(R.id.tvSearchRstAuthor);
			// Book rows carry an author line, the other kinds a content line; whichever row view
			// exists gives the second column.
			second = second != null ? second : (TextView) row.findViewById(R.id.tvSearchRstContent);
			rows.append(((TextView) row.findViewById(R.id.tvSearchRstTitle)).getText()).append(" / ")
					.append(second.getText()).append('\n');
		}
		return rows.toString();
	}

	/** Opens row i and returns the screen the home tab shows then. */
	private Activity open(Activity results, int i) {
		((ListView) results.findViewById(R.id.lvSearchRst)).performItemClick(null, i, i);
		// The tapped row replaces the results in the home tab, so the home tab's current screen is
		// what the row opened.
		return Screens.home(main);
	}

	/** Back from the results to the home screen. */
	private static void back(Activity results) {
		results.findViewById(R.id.btnSearchRstBack).performClick();
	}

	@Test
	public void aBookSearchShowsPagesWithCoversSortsOpensARowAndIsKeptInTheHistory() {
		// The first page shows five of the seven hits.
		Activity results = Screens.search(main, HomeActivity.CHANNEL_BOOK, "历史");
		assertEquals("图书搜索", Screens.text(results, R.id.tvTitle));
		assertEquals("共7条结果", Screens.text(results, R.id.tvSearchRstCount));
		assertEquals("中国历史概要 / 王明 - 2008\n世界历史地图集 / 李华 - 2011\n历史的细节 / 张伟 - 2005\n"
				+ "近代历史人物传 / 陈静 - 2012\n城市历史与文化 / 刘洋 - 2009\n", rows(results));
		ListView list = results.findViewById(R.id.lvSearchRst);
		// Covers load after the rows; the wait ends once row 4's cover is no longer the default
		// drawable.
		AppDriver.waitFor("the covers", () -> shadowOf(((ImageView) list.getAdapter().getView(4, null, list)
				.findViewById(R.id.ivSearchRstCover)).getDrawable()).getCreatedFromResId() != R.drawable.book_cover_default);

		// More loads the second page; the wait holds until the adapter reports 7 entries, and the
		// last two rows must be the new ones.
		results.findViewById(R.id.btnMore).performClick();
		AppDriver.waitFor("the second page", () -> list.getAdapter().getCount() == 7);
		assertTrue(rows(results).endsWith("历史学导论 / 赵强 - 2014\n科技历史故事 / 孙丽 - 2010\n"));

		// Sorting by time reloads from the first page with the newest first, so More is pressed
		// again to get the second page back.
		results.findViewById(R.id.btnSearchRstSort).performClick();
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.btnSortTime).performClick();
		AppDriver.waitFor("the newest first", () -> rows(results).startsWith("历史学导论 / 赵强 - 2014\n近代历史人物传"));
		results.findViewById(R.id.btnMore).performClick();
		AppDriver.waitFor("the second page again", () -> list.getAdapter().getCount() == 7);

		// After the sort, row 0 is the newest book and opens its detail page in the web viewer.
		Activity detail = open(results, 0);
		assertEquals(WebViewer.class, detail.getClass());
		assertEquals("http://book1.library.example/views/specific/iphone/bookDetail.jsp?dxid=100006&type=epubExtension",
				Screens.loaded(detail));
		assertEquals("历史学导论", Screens.text(detail, R.id.tvWebRecommend));

		// The personal centre page must link the keyword, percent-encoded in the search link,
		// together with its hit count 7.
		String personalCentre = NetUtil.getString(WebInterfaces.CHANNEL_PERSONAL);
		assertTrue(personalCentre, personalCentre.contains("channel=search&amp;sw=%E5%8E%86%E5%8F%B2&amp;ecode=utf-8\">历史 (7)"));
	}

	@Test
	public void theOtherChannelsSearchTheirKindAndAKeywordWithNoHitsFindsNone() {
		Activity results = Screens.search(main, HomeActivity.CHANNEL_CHAPTER, "历史");
		// Chapter results have no sort button, and each row reads chapter, book, text and page.
		assertEquals("共2条结果", Screens.text(results, R.id.tvSearchRstCount));
		assertEquals(View.GONE, results.findViewById(R.id.btnSearchRstSort).getVisibility());
		assertEquals("远古时期 - 中国历史概要 / 远古时期的历史从石器时代开始。- 1\n"
				+ "唐宋时期 - 中国历史概要 / 唐宋时期的历史以经济和文化繁荣著称。- 120\n", rows(results));
		open(results, 1);
		// A chapter row starts the reader for a result instead of a web page, passing the book
		// protocol URL and the row's page, 120.
		IntentForResult read = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PathRequestActivity.class.getName(), read.intent.getComponent().getClassName());
		assertEquals("book://book1.library.example/pathserver/getpath?ssid=10000001&type=epubExtension&usestyle=1",
				read.intent.getStringExtra("bookProtocal"));
		assertEquals(120, read.intent.getIntExtra("page_no", 0));

		back(results);
		results = Screens.search(main, HomeActivity.CHANNEL_JOURNAL, "计算机");
		assertEquals("期刊搜索", Screens.text(results, R.id.tvTitle));
		assertEquals("计算机视觉综述 / 《计算机学报》 2014 韩冰 \n", rows(results));
		Activity detail = open(results, 0);
		assertEquals("http://jour.library.example/views/specific/iphone/jourDetail.jsp?dxid=200003&type=epubExtension",
				Screens.loaded(detail));
		// Back from the detail page shows the results again, so Screens.home(main) gives the
		// result screen to leave.
		detail.findViewById(R.id.btnWebBack).performClick();
		back(Screens.home(main));

		results = Screens.search(main, HomeActivity.CHANNEL_NEWSPAPER, "计算机");
		assertEquals("计算机大赛在京举行 / 《科技日报》 2014 何平 \n", rows(results));
		back(results);
		results = Screens.search(main, HomeActivity.CHANNEL_THESIS, "历史");
		assertEquals("明代城市历史地理研究 / 《示例大学》 2011 林一 \n", rows(results));
		back(results);
		results = Screens.search(main, HomeActivity.CHANNEL_THESIS, "天文");
		// A keyword with no hits still shows the count, zero, and an empty list.
		assertEquals("共0条结果", Screens.text(results, R.id.tvSearchRstCount));
		assertEquals("", rows(results));
	}

	@Test
	public void newsAndWebPagesAreSearchedAndOpen() {
		Activity results = Screens.search(main, HomeActivity.CHANNEL_NEWS, "历史");
		assertEquals("新闻搜索", Screens.text(results, R.id.tvTitle));
		assertEquals("共2条结果", Screens.text(results, R.id.tvSearchRstCount));
		assertEquals("高校图书馆开放历史文献库 / 发表时间：2014-03-05\n历史文化名城保护条例公布 / 发表时间：2014-03-01\n",
				rows(results));
		Activity page = open(results, 1);
		assertEquals("http://news.example/2014/0301.html", Screens.loaded(page));
		// News pages open in the web viewer with the scaleable extra set.
		assertTrue(page.getIntent().getBooleanExtra("scaleable", false));

		page.findViewById(R.id.btnWebBack).performClick();
		back(results);
		results = Screens.search(main, HomeActivity.CHANNEL_WEBPAGE, "计算机");
		assertEquals("网页搜索", Screens.text(results, R.id.tvTitle));
		// Web-page rows show the page URL as their second line.
		assertEquals("计算机学习园地 / http://web.example/computer/index.html\n", rows(results));
	}
}
