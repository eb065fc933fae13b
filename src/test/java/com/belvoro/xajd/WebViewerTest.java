/*
 * Tests the in-app web viewer after signing in: the first search result opens its detail page, and
 * the test drives the viewer's back, forward and reload buttons and the links on that page. A link
 * is followed by pulling the anchors out of the loaded page's HTML and passing the href to the
 * WebView's client, so the client itself decides whether to load the URL or start a reader.
 * Started screens are read from the main activity's shadow, and toasts and delays are awaited
 * through AppDriver and Screens.
 */
package com.belvoro.xajd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.belvoro.capitallib.R;
import com.belvoro.capitallib.ui.HomeActivity;
import com.belvoro.capitallib.ui.ReadOnlineEpub;
import com.belvoro.capitallib.ui.ReadOnlinePdf;
import com.belvoro.capitallib.ui.ReadOnlineTxt;
import com.belvoro.capitallib.util.NetUtil;
import com.elnoren.pathserver.PathRequestActivity;
import com.elnoren.pathserver.PathResponse;
import com.elnoren.reader.ReaderEx;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web viewer (J8): its buttons, and the in-app actions of the detail pages it shows. */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

	/**
	 * The signed-in main activity, new for each test; started() reads every screen the viewer
	 * starts from its shadow.
	 */
	private Activity main;

	@Before
	public void signIn() throws Exception {
		main = AppDriver.signIn("reader01", "pass01");
	}

	/** The detail page of the first result of kw in channel, in the web viewer. */
	private Activity detail(int channel, String kw) {
		// Row 0 is clicked with a null view, which is enough to open the first result;
		// Screens.home then returns the viewer now shown in the home tab.
		Activity results = Screens.search(main, channel, kw);
		((ListView) results.findViewById(R.id.lvSearchRst)).performItemClick(null, 0, 0);
		return Screens.home(main);
	}

	private static ShadowWebView web(Activity viewer) {
		return shadowOf((WebView) viewer.findViewById(R.id.wvContent));
	}

	/** Follows the link with this text on the page the viewer shows, as a tap on it does. */
	private static void tap(Activity viewer, String text) {
		// Only bare anchors of the form <a href="...">text</a> match: extra attributes or markup
		// inside the text would hide a link.
		Matcher links = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(NetUtil.getString(Screens.loaded(viewer)));
		while (links.find()) {
			if (links.group(2).equals(text)) {
				WebView view = viewer.findViewById(R.id.wvContent);
				// The href comes from HTML, so &amp; is turned back into & before the URL reaches
				// the client.
				web(viewer).getWebViewClient().shouldOverrideUrlLoading(view, links.group(1).replace("&amp;", "&"));
				return;
			}
		}
		// Fails when no anchor's text equals the given text exactly.
		throw new AssertionError("no link " + text);
	}

	/** The intent of the screen started next, which must be a type. */
	private Intent started(Class<?> type) {
		// Waits for any start, then takes it off the queue and fails if it is of another class.
		AppDriver.waitFor(type.getSimpleName(), () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private Activity opened(Class<?> type) {
		return AppDriver.open(started(type));
	}

	/** Asks for the delivery of pages start to end, from the delivery panel. */
	private static void deliver(Activity viewer, int start, int end) {
		((EditText) viewer.findViewById(R.id.etStartPage)).setText(String.valueOf(start));
		((EditText) viewer.findViewById(R.id.etEndPage)).setText(String.valueOf(end));
		viewer.findViewById(R.id.btnSubmit).performClick();
	}

	private static void toast(String text) {
		// Waits until the latest toast has exactly this text.
		AppDriver.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theButtonsGoBackForwardAndReload() {
		Activity viewer = detail(HomeActivity.CHANNEL_BOOK, "计算机");
		String first = web(viewer).getLastLoadedUrl();
		WebView view = viewer.findViewById(R.id.wvContent);
		// Swapping id 100008 for 100009 in the first URL makes a second page, so back and forward
		// have history to move through.
		web(viewer).getWebViewClient().shouldOverrideUrlLoading(view, first.replace("100008", "100009"));
		viewer.findViewById(R.id.btnWebBack).performClick();
		assertEquals(first, view.getUrl());
		viewer.findViewById(R.id.btnWebForward).performClick();
		assertTrue(view.getUrl().contains("dxid=100009"));
		viewer.findViewById(R.id.btnWebRefresh).performClick();
		// The shadow counts reloads, so the single click gives exactly 1.
		assertEquals(1, web(viewer).getReloadInvocations());
	}

	@Test
	public void aBooksPageReadsItsAbstractsOpensTheBookAndDeliversAPageRange() {
		Activity viewer = detail(HomeActivity.CHANNEL_BOOK, "计算机");
		assertEquals("计算机网络基础", Screens.text(viewer, R.id.tvWebRecommend));
		tap(viewer, "文摘");
		Activity txt = opened(ReadOnlineTxt.class);
		AppDriver.waitFor("the text", () -> Screens.text(txt, R.id.content).contains("传输协议规定了计算机之间交换数据的方式"));
		assertEquals("计算机网络基础", Screens.text(txt, R.id.tvtitle));
		tap(viewer, "EPUB文摘");
		Activity epub = opened(ReadOnlineEpub.class);
		AppDriver.waitFor("the abstract", () -> Screens.text(epub, R.id.content).equals("计算机网络的原理与协议。"));

		tap(viewer, "在线阅读");
		Intent read = started(PathRequestActivity.class);
		// The reader is started for a result with this request code.
		assertEquals(1026561, shadowOf(main).getNextStartedActivityForResult().requestCode);
		assertEquals("book://book1.library.example/pathserver/getpath?ssid=10000008&usestyle=1", read.getStringExtra("bookProtocal"));
		assertEquals(ReaderEx.class.getName(), ((Intent) read.getParcelableExtra("readerIntent")).getComponent().getClassName());

		tap(viewer, "文献传递");
		// Time is let pass so the delivery panel is shown by the time it is checked.
		Screens.pass(600);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.transmitInfo).getVisibility());
		assertEquals("本书共360页，每次最多传递50页", Screens.text(viewer, R.id.tvPageNumNotice));
		// Pages 1 to 51 are 51 pages, one over the 50-page limit.
		deliver(viewer, 1, 51);
		toast("传递页数不能大于50");
		// The range ends at page 361, past the book's 360 pages.
		deliver(viewer, 355, 361);
		toast("页码无效，本书共有360页");
		// A one-page range inside the book is accepted, and the panel hides again afterwards.
		deliver(viewer, 5, 5);
		toast("咨询提交成功！我们会在2小时内把处理结果发送到您的邮箱内。");
		Screens.pass(600);
		assertEquals(View.GONE, viewer.findViewById(R.id.transmitInfo).getVisibility());
	}

	@Test
	public void anArticlesPageReadsItAsTextOrPicturesAndDeliversItOnce() {
		Activity viewer = detail(HomeActivity.CHANNEL_JOURNAL, "计算机");
		tap(viewer, "在线阅读");
		Activity pdf = opened(ReadOnlinePdf.class);
		assertEquals("http://jour.library.example/views/specific/iphone/jourread.jsp?dxid=200003", Screens.loaded(pdf));

		tap(viewer, "图片阅读");
		Intent pictures = started(ReaderEx.class);
		// Ten page numbers, 101 to 110, matching the 10 pages of the path response below.
		assertEquals(3, pictures.getIntExtra("fromType", 0));
		assertEquals("计算机学报", pictures.getStringExtra("title"));
		assertEquals(101, pictures.getIntExtra("startPage", 0));
		assertEquals(Arrays.asList(101, 102, 103, 104, 105, 106, 107, 108, 109, 110), pictures.getSerializableExtra("pageNums"));
		assertEquals(10, ((PathResponse) pictures.getSerializableExtra("resdata")).getPages());

		tap(viewer, "文献传递");
		toast("咨询提交成功！我们会在2小时内把处理结果发送到您的邮箱内。");
		// Asking a second time for the same article is refused with another message.
		tap(viewer, "文献传递");
		toast("此记录您已咨询过一次！");
	}
}
