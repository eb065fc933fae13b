package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in endpoints for the path server and the book files, computed from data/shelf/books.tsv
 * (one book a line) and data/shelf/files/&lt;ssid&gt;, a plain text file that names its book.
 * <ul>
 * <li>GET http://book1.library.example/pathserver/getpath?ssid=..&amp;usestyle=..[&amp;...]: the
 * book's path answer as XML (PathResponse's fields); 400 without a numeric ssid, 404 for a book
 * the data set lacks. The book protocol book://book1.library.example/pathserver/getpath?ssid=..
 * names this request.</li>
 * <li>GET http://book1.library.example/pathserver/files/&lt;ssid&gt;/&lt;file&gt;: the book file,
 * with its real length; a Range "bytes=N-" gets the rest from N (206). The bytes go out at a
 * network's pace (PACE bytes every PACE_MS), so a download takes a moment.</li>
 * </ul>
 */
public final class ShelfEndpoints {
	private static final String HOST = "http://book1.library.example";

	private ShelfEndpoints() {
	}

	public static void register() throws IOException {
		StandInServer.route("/pathserver/getpath", ShelfEndpoints::path);
		for (String[] book : books().values()) {
			final String ssid = book[0];
			StandInServer.route("/pathserver/files/" + ssid + "/" + book[7], ex -> file(ex, ssid));
		}
	}

	/** ssid -> the book's columns */
	static Map<String, String[]> books() throws IOException {
		Map<String, String[]> books = new LinkedHashMap<String, String[]>();
		for (String[] cols : StandInServer.table("shelf/books.tsv"))
			books.put(cols[0], cols);
		return books;
	}

	private static void path(HttpExchange ex) throws IOException {
		String ssid = StandInServer.params(ex, "GBK").get("ssid");
		if (ssid == null || !ssid.matches("\\d+")) {
			StandInServer.reply(ex, 400, "text/plain", "bad ssid".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String[] b = books().get(ssid);
		if (b == null) {
			StandInServer.reply(ex, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PathResponse>");
		String[] names = { "SSId", "BookName", "Author", "Publisher", "PublishDate", "Pages", "MediaType" };
		for (int i = 0; i < names.length; i++)
			element(xml, names[i], b[i]);
		element(xml, "StartPage", "1");
		element(xml, "PdzUrl", HOST + "/pathserver/files/" + ssid + "/" + b[7]);
		element(xml, "BookUrl", b[8]);
		for (String pi : b[9].split(",")) {
			String[] tc = pi.split(":");
			xml.append("<PageInfo type=\"").append(tc[0]).append("\" count=\"").append(tc[1]).append("\"/>");
		}
		xml.append("</PathResponse>\n");
		StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>')
				.append(StandInServer.escape(value))
				.append("</").append(name).append('>');
	}

	private static final int PACE = 500, PACE_MS = 100;

	private static void paced(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		try {
			for (int i = 0; i < body.length; i += PACE) {
				out.write(body, i, Math.min(PACE, body.length - i));
				out.flush();
				Thread.sleep(PACE_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			out.close();
		}
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private static void file(HttpExchange ex, String ssid) throws IOException {
		byte[] all = Files.readAllBytes(StandInServer.data("shelf/files/" + ssid).toPath());
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m == null || !m.matches()) {
			paced(ex, 200, all);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(m.group(2)), all.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
			StandInServer.reply(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		paced(ex, 206, Arrays.copyOfRange(all, from, to + 1));
	}
}
