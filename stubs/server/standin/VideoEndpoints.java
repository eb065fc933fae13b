package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.StandInServer.escape;
import static standin.StandInServer.number;
import static standin.StandInServer.page;
import static standin.StandInServer.table;
import static standin.CatalogueEndpoints.q;

/**
 * The video and audio services of the stand-in, computed from stubs/server/data/video:
 * categories.tsv, series.tsv (each series with its number of episodes) and audio.tsv (each audio
 * series with its number of episodes). The answers are the XML that XmlParserFactory reads and the
 * JSON that VideoJsonParser reads; media and cover URLs point at the host the request was sent to,
 * where /media/ answers a silent WAV of the episode's length and /cover/ a small PNG.
 */
public final class VideoEndpoints {

	private VideoEndpoints() {
	}

	public static void register() throws IOException {
		StandInServer.route("/ipad/getdata.aspx", VideoEndpoints::getData);
		StandInServer.route("/iphone/getdata.aspx", VideoEndpoints::getData);
		StandInServer.route("/api/ird/showAudio.jspx", VideoEndpoints::showAudio);
		for (String[] s : table("video/series.tsv")) {
			StandInServer.route("/cover/" + s[0] + ".png", VideoEndpoints::cover);
			for (int n = 1; n <= Integer.parseInt(s[5]); n++)
				StandInServer.route("/media/" + s[0] + "-" + n + ".wav", ex -> media(ex, Integer.parseInt(s[6])));
		}
		for (String[] a : table("video/audio.tsv")) {
			for (int n = 1; n <= Integer.parseInt(a[2]); n++)
				StandInServer.route("/media/" + a[0] + "-" + n + ".wav", ex -> media(ex, Integer.parseInt(a[3])));
		}
	}

	private static String host(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	/**
	 * getdata.aspx: action hot, cate, searchtopic (kw: in the title, the key speaker or the category's
	 * name; cate, getcount, page, count) or search (sid).
	 */
	private static void getData(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex, "GB2312");
		String action = String.valueOf(p.get("action"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		List<String[]> series = table("video/series.tsv");
		if (action.equals("cate")) {
			xml.append("<list>");
			for (String[] c : table("video/categories.tsv"))
				xml.append("<cate id=\"").append(escape(c[0])).append("\" title=\"").append(escape(c[1])).append("\"/>");
			xml.append("</list>");
		} else if (action.equals("hot") || action.equals("searchtopic")) {
			List<String[]> found = new ArrayList<String[]>();
			String kw = p.get("kw");
			String cate = p.get("cate");
			Map<String, String> cateNames = new java.util.HashMap<String, String>();
			for (String[] c : table("video/categories.tsv"))
				cateNames.put(c[0], c[1]);
			for (String[] s : series) {
				if ((kw == null || s[2].contains(kw) || s[3].contains(kw) || cateNames.get(s[1]).contains(kw))
						&& (cate == null || s[1].equals(cate)))
					found.add(s);
			}
			if (action.equals("hot"))
				found.sort((a, b) -> Integer.parseInt(b[4]) - Integer.parseInt(a[4]));
			if ("1".equals(p.get("getcount"))) {
				xml.append("<count>").append(found.size()).append("</count>");
			} else {
				xml.append("<list>");
				for (String[] s : page(found, p.get("page"), number(p.get("count"), action.equals("hot") ? 20 : 10)))
					xml.append("<series serid=\"").append(escape(s[0])).append("\" title=\"").append(escape(s[2]))
							.append("\" cover=\"").append(host(ex)).append("/cover/").append(s[0]).append(".png\" keyspeaker=\"")
							.append(escape(s[3])).append("\"/>");
				xml.append("</list>");
			}
		} else if (action.equals("search")) {
			List<String> videos = new ArrayList<String>();
			for (String[] s : series) {
				if (!s[0].equals(p.get("sid")))
					continue;
				for (int n = 1; n <= Integer.parseInt(s[5]); n++) {
					String id = s[0] + "-" + n;
					videos.add("<video id=\"" + id + "\" name=\"" + n + "\" filename=\"" + escape(s[2] + " 第" + n + "讲")
							+ "\" speaker=\"" + escape(s[3]) + "\" cover=\"" + host(ex) + "/cover/" + s[0] + ".png\" serid=\""
							+ s[0] + "\" url=\"" + host(ex) + "/media/" + id + ".wav\" subject=\"" + escape(s[2])
							+ "\" score=\"" + s[7] + "\" scorecount=\"" + s[8] + "\" abstract=\"" + escape(s[9]) + "\"/>");
				}
			}
			xml.append("<list>");
			for (String v : page(videos, p.get("page"), number(p.get("count"), 10)))
				xml.append(v);
			xml.append("</list>");
		} else {
			StandInServer.reply(ex, 400, "text/plain", ("no such action: " + action).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** showAudio.jspx: page cpage (1-based) of pagesHelper.pageSize episodes of the series audioDxid. */
	private static void showAudio(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String dxid = String.valueOf(p.get("audioDxid"));
		int size = number(p.get("pagesHelper.pageSize"), 20);
		List<String> items = new ArrayList<String>();
		for (String[] a : table("video/audio.tsv")) {
			if (!a[0].equals(dxid))
				continue;
			for (int n = 1; n <= Integer.parseInt(a[2]); n++)
				items.add("{\"id\":" + q(a[0] + "-" + n) + ",\"name\":\"" + n + "\",\"url\":"
						+ q(host(ex) + "/media/" + a[0] + "-" + n + ".wav") + "}");
		}
		int totalPage = (items.size() + size - 1) / size;
		StandInServer.json(ex, "{\"dxid\":" + q(dxid) + ",\"cpage\":" + number(p.get("cpage"), 1) + ",\"totalPage\":"
				+ totalPage + ",\"items\":[" + String.join(",", page(items, p.get("cpage"), size)) + "]}");
	}

	/** A silent 8 kHz 8-bit mono WAV of the given length. */
	private static void media(HttpExchange ex, int seconds) throws IOException {
		int n = seconds * 8000;
		byte[] wav = new byte[44 + n];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
		StandInServer.reply(ex, 200, "audio/wav", wav);
	}

	/** A cover: 80x60 in a colour taken from the series id. */
	private static void cover(HttpExchange ex) throws IOException {
		float hue = (ex.getRequestURI().getPath().hashCode() & 0xff) / 255f;
		StandInServer.reply(ex, 200, "image/png", StandInServer.png(80, 60, Color.HSBtoRGB(hue, 0.45f, 0.75f)));
	}
}
