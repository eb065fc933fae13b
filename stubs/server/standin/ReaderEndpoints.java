package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static standin.StandInServer.escape;
import static standin.StandInServer.png;
import static standin.StandInServer.table;

/**
 * The reader's part of the stand-in: books read online (the page files and InfoRule.dat of the
 * path server's books, shelf/books.tsv, under their book URL), the contents XML of a book
 * (bookcat.jsp) and picture journal pages (jourpage.jsp), computed from stubs/server/data. Page
 * files are generated PNG images, one colour a page, as the stand-in decoders read them.
 */
public final class ReaderEndpoints {
	private static final String[] PREFIXES = { null, "cov", "bok", "leg", "fow", "cat", "", "ins", "att", "bac" };
	private static final int PAGE_WIDTH = 60;
	private static final int PAGE_HEIGHT = 80;

	private ReaderEndpoints() {
	}

	public static void register() throws IOException {
		StandInServer.route("/views/specific/mobilejson/bookcat.jsp", ReaderEndpoints::contents);
		StandInServer.route("/views/specific/mobilejson/jourpage.jsp", ReaderEndpoints::journalPage);
		for (String[] book : ShelfEndpoints.books().values()) {
			registerOnlineBook(book);
		}
	}

	/**
	 * Routes the page files of a book of the path server's data (shelf/books.tsv) under the path
	 * of its book URL, and for a "book/pdfpdg" book the InfoRule.dat that names them ("type no
	 * name" a page).
	 */
	private static void registerOnlineBook(String[] b) throws IOException {
		String dir = URI.create(b[8]).getPath();
		boolean pdfpdg = b[6].equalsIgnoreCase("book/pdfpdg");
		StringBuilder infoRule = new StringBuilder("# page type, page number, page file\n");
		int index = 0;
		for (String pi : b[9].split(",")) {
			int type = Integer.parseInt(pi.substring(0, pi.indexOf(':')));
			int count = Integer.parseInt(pi.substring(pi.indexOf(':') + 1));
			for (int no = 1; no <= count; no++) {
				String name = pdfpdg ? String.format("p%02d%04d.pdg", type, no)
						: type == 6 ? String.format("%06d.pdg", no) : String.format("%s%03d.pdg", PREFIXES[type], no);
				infoRule.append(type).append(' ').append(no).append(' ').append(name).append('\n');
				final byte[] page = png(PAGE_WIDTH, PAGE_HEIGHT, pageColour(index++));
				StandInServer.route(dir + name, ex -> StandInServer.reply(ex, 200, "image/png", page));
			}
		}
		if (pdfpdg) {
			final byte[] rule = infoRule.toString().getBytes(StandardCharsets.UTF_8);
			StandInServer.route(dir + "InfoRule.dat", ex -> StandInServer.reply(ex, 200, "text/plain", rule));
		}
	}

	/**
	 * The contents of a book (ssid) as the reader's XML: each level-1 entry a tree holding the
	 * deeper entries after it as nodes; attributes by position: id, title, page, level, page type.
	 */
	private static void contents(HttpExchange ex) throws IOException {
		String ssid = StandInServer.params(ex).get("ssid");
		if (ssid == null || !ssid.matches("\\d+") || !StandInServer.data("reader/cat/" + ssid + ".txt").isFile()) {
			StandInServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
		int id = 0;
		for (String[] line : table("reader/cat/" + ssid + ".txt")) {
			String[] f = line[0].split("\\|");
			boolean top = f[0].equals("1");
			if (top && id > 0) {
				xml.append("</tree>\n");
			}
			xml.append(top ? "<tree" : "<node").append(" id=\"").append(++id).append("\" title=\"").append(escape(f[1]))
					.append("\" page=\"").append(f[3]).append("\" level=\"").append(f[0]).append("\" type=\"").append(f[2])
					.append(top ? "\">\n" : "\"/>\n");
		}
		if (id > 0) {
			xml.append("</tree>\n");
		}
		xml.append("</catalog>\n");
		StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Page "page" of the article "ssnum" read as page pictures (catalogue/books.tsv), when its page range
	 * ("first-last") holds it.
	 */
	private static void journalPage(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		for (String[] b : table("catalogue/books.tsv")) {
			String[] f = b[7].split("-");
			if (b[1].equals(p.get("ssnum")) && f.length == 2 && p.get("page") != null && p.get("page").matches("\\d+")) {
				int page = Integer.parseInt(p.get("page"));
				if (page >= Integer.parseInt(f[0]) && page <= Integer.parseInt(f[1])) {
					StandInServer.reply(ex, 200, "image/png", png(PAGE_WIDTH, PAGE_HEIGHT, pageColour(page)));
					return;
				}
			}
		}
		StandInServer.reply(ex, 404, "text/plain", new byte[0]);
	}

	private static int pageColour(int n) {
		return 0xFF000000 | ((n * 0x3D) & 0xFF) << 16 | ((n * 0x95 + 0x40) & 0xFF) << 8 | ((n * 0x2B + 0x80) & 0xFF);
	}
}
