package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static standin.StandInServer.page;
import static standin.StandInServer.table;
import static standin.CatalogueEndpoints.arr;
import static standin.CatalogueEndpoints.obj;

/**
 * Stand-in endpoints for the channel, journal and newspaper screens: the hot lists, the book
 * categories and their books, the journals (categories, lists, years, issues, articles) and the
 * newspapers (directory, articles, issue dates, the articles of a day, article pages). Every answer
 * is computed from the tab-separated tables in stubs/server/data/channels, in the JSON shapes that the
 * app's JsonParser reads; lists are paged PAGE_SIZE rows at a time, pages counted from 1. The books
 * are those of the catalogue (catalogue/books.tsv), whose search results, detail pages and covers they
 * share.
 */
public final class ChannelEndpoints {
	static final int PAGE_SIZE = 4;
	/** The most entries a hot list holds. */
	static final int HOT_SIZE = 12;
	static final String COVERS = "http://covers.example/";
	static final String ARTICLES = "/views/specific/iphone/";

	private ChannelEndpoints() {
	}

	public static void register() throws IOException {
		for (String[] jour : table("channels/journals.tsv"))
			StandInServer.route("/jour/" + jour[0] + ".png", CatalogueEndpoints::image);
		for (String[] np : table("channels/newspapers.tsv"))
			StandInServer.route("/np/" + np[0] + ".png", CatalogueEndpoints::image);
		StandInServer.route("/api/group/hotinfo/hotInfo.jspx", ChannelEndpoints::hotInfo);
		StandInServer.route("/views/specific/mobilejson/bookclassifybyjson.jsp", ChannelEndpoints::bookCategories);
		StandInServer.route("/search", ChannelEndpoints::bookCategorySearch);
		StandInServer.route("/views/specific/mobilejson/jourclassifybyjson.jsp", ChannelEndpoints::journalCategories);
		StandInServer.route("/magguide", ChannelEndpoints::journalList);
		StandInServer.route("/views/specific/mobilejson/searchJourInfobyjson.jsp", ChannelEndpoints::journalInfo);
		StandInServer.route("/views/specific/mobilejson/searchNPInfobyjson.jsp", ChannelEndpoints::newspaperInfo);
		StandInServer.route("/views/specific/mobilejson/searchNpDatebyjson.jsp", ChannelEndpoints::newspaperDates);
		StandInServer.route("/searchNP", ChannelEndpoints::newspaperDay);
		StandInServer.route(ARTICLES + "jourArticle.jsp", ChannelEndpoints::articlePage);
		StandInServer.route(ARTICLES + "npArticle.jsp", ChannelEndpoints::articlePage);
	}

	// ---------- hot lists ----------

	/** hot=book|jour|np: the most read entries of that kind, most read first. */
	static void hotInfo(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		// A school id that is not a number is refused (the server answers 500).
		Integer.parseInt(p.get("schoolid"));
		String hot = p.get("hot");
		List<String> items = new ArrayList<String>();
		if ("book".equals(hot)) {
			for (String[] b : mostRead(table("channels/books.tsv"), 2)) {
				String[] book = catalogueBook(b[0]);
				items.add(obj("href", "http://book.library.example/views/specific/iphone/bookDetail.jsp?dxid=" + b[0],
						"imgLink", CatalogueEndpoints.COVERS + b[0] + ".png", "title", book[3], "author", book[4], "dxid", b[0]));
			}
		} else if ("jour".equals(hot)) {
			for (String[] j : mostRead(table("channels/journals.tsv"), 8))
				items.add(obj("href", "http://jour.library.example/views/specific/iphone/jourDetail.jsp?magid=" + j[0],
						"imgLink", COVERS + "jour/" + j[0] + ".png", "title", j[2], "magid", j[0], "issn", j[5],
						"period", j[6]));
		} else if ("np".equals(hot)) {
			for (String[] n : mostRead(table("channels/newspapers.tsv"), 4))
				items.add(obj("href", "http://newspaper.library.example/views/specific/iphone/npDetail.jsp?npid=" + n[0],
						"imgLink", COVERS + "np/" + n[0] + ".png", "title", n[1], "npid", n[0], "issn", n[3],
						"period", n[2]));
		}
		StandInServer.json(ex, "{\"items\":" + arr(items) + "}");
	}

	private static List<String[]> mostRead(List<String[]> rows, final int hitsColumn) {
		rows.sort(Comparator.comparingInt((String[] r) -> Integer.parseInt(r[hitsColumn])).reversed());
		return rows.subList(0, Math.min(HOT_SIZE, rows.size()));
	}

	// ---------- books ----------

	static void bookCategories(HttpExchange ex) throws IOException {
		List<String> cates = new ArrayList<String>();
		for (String[] c : table("channels/book_categories.tsv"))
			cates.add(obj("cid", c[0], "name", c[1]));
		StandInServer.json(ex, "{\"cate\":" + arr(cates) + "}");
	}

	/**
	 * The books of category fenleiID, most read first, or newest first with Sort=3, as the
	 * catalogue search gives them.
	 */
	static void bookCategorySearch(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String cid = p.get("fenleiID");
		if (cid == null) {
			CatalogueEndpoints.isbnSearch(ex);
			return;
		}
		List<String[]> ranked = table("channels/books.tsv");
		ranked.sort(Comparator.comparingInt((String[] b) -> -Integer.parseInt(b[2])));
		List<String[]> books = new ArrayList<String[]>();
		for (String[] b : ranked)
			if (b[1].equals(cid))
				books.add(catalogueBook(b[0]));
		if ("3".equals(p.get("Sort")))
			books.sort(Comparator.comparing((String[] b) -> b[5]).reversed());
		CatalogueEndpoints.results(ex, books, p.get("Pages"));
	}

	/** The catalogue's row of the book dxid. */
	private static String[] catalogueBook(String dxid) throws IOException {
		for (String[] b : table("catalogue/books.tsv"))
			if (b[0].equals(dxid))
				return b;
		throw new IllegalStateException("channels/books.tsv names a book the catalogue lacks: " + dxid);
	}

	// ---------- journals ----------

	static void journalCategories(HttpExchange ex) throws IOException {
		List<String> cates = new ArrayList<String>();
		for (String[] c : table("channels/journal_categories.tsv"))
			cates.add(obj("cid", c[0], "name", c[1]));
		StandInServer.json(ex, arr(cates));
	}

	/** go=magsearch&f=cid&pages=n: the journals of a category. */
	static void journalList(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		List<String[]> journals = new ArrayList<String[]>();
		for (String[] j : table("channels/journals.tsv"))
			if (j[1].equals(p.get("f")))
				journals.add(j);
		List<String> results = new ArrayList<String>();
		for (String[] j : page(journals, p.get("pages"), PAGE_SIZE))
			results.add(obj("magid", j[0], "kname", j[2], "kunit", j[3], "language", j[4], "issn", j[5],
					"period", j[6], "imgLink", COVERS + "jour/" + j[0] + ".png"));
		StandInServer.json(ex, hits("hitcount", journals.size(), "results", results));
	}

	/**
	 * With showinfo=true: a journal's articles, newest issue first, or one issue's articles when
	 * year and qihao are given. Without it: the journal's years, newest first (from its first year
	 * to its newest issue, so a year can have no issues), or the issues of one year.
	 */
	static void journalInfo(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String magid = p.get("magid");
		String[] journal = null;
		for (String[] j : table("channels/journals.tsv"))
			if (j[0].equals(magid))
				journal = j;
		List<String[]> articles = new ArrayList<String[]>();
		for (String[] a : table("channels/journal_articles.tsv"))
			if (a[0].equals(magid) && (p.get("year") == null || a[1].equals(p.get("year")))
					&& (p.get("qihao") == null || a[2].equals(p.get("qihao"))))
				articles.add(a);
		articles.sort(Comparator.comparing((String[] a) -> a[1] + a[2]).reversed());
		String base = "views/specific/mobilejson/searchJourInfobyjson.jsp?";

		if ("true".equals(p.get("showinfo"))) {
			List<String> results = new ArrayList<String>();
			for (String[] a : page(articles, p.get("Pages"), PAGE_SIZE))
				results.add(obj("author", a[5], "coverurl", COVERS + "jour/" + magid + ".png", "pdfurl", "",
						"title", a[4], "url", "jourArticle.jsp?dxNumber=" + a[3], "year", a[1], "id", a[3],
						"qihao", a[2], "knam", journal == null ? "" : journal[2]));
			StandInServer.json(ex, hits("hitcount", articles.size(), "results", results));
		} else if (p.get("year") == null) {
			List<String> years = new ArrayList<String>();
			if (journal != null) {
				int newest = Integer.parseInt(journal[7]);
				for (String[] a : table("channels/journal_articles.tsv"))
					if (a[0].equals(magid))
						newest = Math.max(newest, Integer.parseInt(a[1]));
				for (int y = newest; y >= Integer.parseInt(journal[7]); y--)
					years.add(obj("name", String.valueOf(y), "url", base + "magid=" + magid + "&year=" + y));
			}
			StandInServer.json(ex, arr(years));
		} else {
			TreeSet<String> qihaos = new TreeSet<String>();
			for (String[] a : articles)
				qihaos.add(a[2]);
			List<String> issues = new ArrayList<String>();
			for (String q : qihaos)
				issues.add(obj("name", "第" + q + "期", "url",
						base + "showinfo=true&magid=" + magid + "&year=" + p.get("year") + "&qihao=" + q));
			StandInServer.json(ex, arr(issues));
		}
	}

	// ---------- newspapers ----------

	/** tag=npclassify&page=n: the directory; showinfo=true&npid&page=n: a paper's articles. */
	static void newspaperInfo(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		if ("npclassify".equals(p.get("tag"))) {
			List<String[]> papers = table("channels/newspapers.tsv");
			List<String> result = new ArrayList<String>();
			for (String[] n : page(papers, p.get("page"), PAGE_SIZE))
				result.add(obj("npid", n[0], "npname", n[1], "period", n[2], "issn", n[3], "imgLink",
						"np/" + n[0] + ".png"));
			StandInServer.json(ex, hits("resultcount", papers.size(), "result", result));
		} else if ("true".equals(p.get("showinfo"))) {
			List<String[]> articles = npArticles(p.get("npid"), null);
			StandInServer.json(ex, hits("hitcount", articles.size(), "results",
					npRows(articles, p.get("page"))));
		} else {
			StandInServer.reply(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** npid: the years with issues; +year: their months; +month: their days; all in order. */
	static void newspaperDates(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String year = p.get("year");
		String month = p.get("month");
		String key = year == null ? "year" : month == null ? "month" : "day";
		TreeSet<Integer> values = new TreeSet<Integer>();
		for (String[] a : npArticles(p.get("npid"), null)) {
			String[] ymd = a[1].split("\\.");
			if ((year == null || Integer.parseInt(ymd[0]) == Integer.parseInt(year))
					&& (month == null || Integer.parseInt(ymd[1]) == Integer.parseInt(month)))
				values.add(Integer.parseInt(ymd[key.equals("year") ? 0 : key.equals("month") ? 1 : 2]));
		}
		List<String> out = new ArrayList<String>();
		for (int v : values)
			out.add("{\"" + key + "\":" + v + "}");
		StandInServer.json(ex, arr(out));
	}

	/** np_id&date=YYYY.MM.DD&Pages=n: the articles of one issue. */
	static void newspaperDay(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		List<String[]> articles = npArticles(p.get("np_id"), p.get("date"));
		StandInServer.json(ex, hits("hitcount", articles.size(), "results",
				npRows(articles, p.get("Pages"))));
	}

	/** The articles of a paper, newest issue first, or those of one date. */
	private static List<String[]> npArticles(String npid, String date) throws IOException {
		List<String[]> articles = new ArrayList<String[]>();
		for (String[] a : table("channels/newspaper_articles.tsv"))
			if (a[0].equals(npid) && (date == null || a[1].equals(date)))
				articles.add(a);
		articles.sort(Comparator.comparing((String[] a) -> a[1]).reversed());
		return articles;
	}

	private static List<String> npRows(List<String[]> articles, String pageParam) throws IOException {
		String name = "";
		List<String> rows = new ArrayList<String>();
		for (String[] a : page(articles, pageParam, PAGE_SIZE)) {
			for (String[] n : table("channels/newspapers.tsv"))
				if (n[0].equals(a[0]))
					name = n[1];
			rows.add(obj("author", a[4], "coverurl", COVERS + "np/" + a[0] + ".png", "from",
					name + " 第" + a[5] + "版", "id", a[2], "pdfurl", "", "title", a[3], "url",
					"npArticle.jsp?id=" + a[2], "year", a[1]));
		}
		return rows;
	}

	// ---------- article pages ----------

	/** jourArticle.jsp?dxNumber= or npArticle.jsp?id=: the page of a journal or newspaper article. */
	static void articlePage(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		boolean journal = ex.getRequestURI().getPath().endsWith("jourArticle.jsp");
		// journal_articles: magid, year, qihao, id, title, author; newspaper_articles: npid, date, id, title, author, page
		int id = journal ? 3 : 2;
		for (String[] a : table(journal ? "channels/journal_articles.tsv" : "channels/newspaper_articles.tsv"))
			if (a[id].equals(journal ? p.get("dxNumber") : p.get("id"))) {
				CatalogueEndpoints.html(ex, a[id + 1], "<p>" + a[id + 2] + " " + a[0] + " " + a[1] + "</p>");
				return;
			}
		StandInServer.reply(ex, 404, "text/plain", new byte[0]);
	}

	// ---------- helpers ----------

	static String hits(String countKey, int count, String listKey, List<String> list) {
		return "{\"" + countKey + "\":" + count + ",\"" + listKey + "\":" + arr(list) + "}";
	}
}
