package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Stand-in for the native MuPDF renderer that the reader names (com.artifex.mupdf.MuPDFCore). It
 * reads the PDF's object structure in Java (plain objects and Flate object streams): it counts the
 * pages of the page tree, turns the document outline into the reader's contents XML, and draws
 * each page as a plain white page of the page's proportions that shows its number; it does not
 * render page content. A file it can't read, or one that is not a PDF, is refused.
 */
public class MuPDFCore {
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	/** an explicit destination, /Dest [page ...] or a GoTo action's /D [page ...] */
	private static final Pattern DEST = Pattern.compile("/(?:Dest|D)\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R");

	/** object number -> object text (ISO-8859-1, one char a byte) */
	private Map<Integer, String> mObjects = new HashMap<Integer, String>();
	private List<Integer> mPages = new ArrayList<Integer>();
	private int mCatalog = -1;

	public MuPDFCore(String path) throws Exception {
		byte[] data = readAll(new FileInputStream(path));
		if (data.length < 5 || !new String(data, 0, 5, LATIN1).equals("%PDF-")) {
			throw new Exception(path + " is not a PDF");
		}
		String text = new String(data, LATIN1);
		readObjects(text);
		for (Map.Entry<Integer, String> e : new ArrayList<Map.Entry<Integer, String>>(mObjects.entrySet())) {
			if (type(e.getValue()).equals("ObjStm")) {
				readObjectStream(e.getValue());
			}
		}
		for (Map.Entry<Integer, String> e : mObjects.entrySet()) {
			if (type(e.getValue()).equals("Catalog")) {
				mCatalog = e.getKey();
			}
		}
		if (mCatalog >= 0) {
			collectPages(ref(mObjects.get(mCatalog), "Pages"), new HashSet<Integer>());
		}
	}

	/** The font the native renderer sets text in; pages are not rendered here. */
	public static void setFontFilePath(String path) {
	}

	public int countPages() {
		return mPages.size();
	}

	public void onDestroy() {
		mObjects.clear();
		mPages.clear();
	}

	/**
	 * Page pageNo (from 1), in the page's proportions fitted into width x height: white, with its
	 * number in the middle. Null for no such page.
	 */
	public Bitmap drawPage(int pageNo, int width, int height) {
		if (pageNo < 1 || pageNo > mPages.size() || width <= 0 || height <= 0) {
			return null;
		}
		float[] box = mediaBox(mPages.get(pageNo - 1));
		float pw = box[2] - box[0];
		float ph = box[3] - box[1];
		float scale = Math.min(width / pw, height / ph);
		int w = Math.max(1, Math.round(pw * scale));
		int h = Math.max(1, Math.round(ph * scale));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h / 12f);
		new Canvas(bitmap).drawText(String.valueOf(pageNo), w / 2f, h / 2f, paint);
		return bitmap;
	}

	/**
	 * Writes the outline to path as the reader's contents XML: each top-level entry a tree, the
	 * entries under it nodes of that tree. Attributes in the order the reader reads them: id,
	 * title, page, level, page type. False when the PDF has no outline.
	 */
	public boolean creatCatxml(String path) {
		List<String[]> entries = new ArrayList<String[]>(); // {level, title, page}
		if (mCatalog >= 0) {
			int outlines = ref(mObjects.get(mCatalog), "Outlines");
			if (outlines >= 0) {
				collectOutline(ref(mObjects.get(outlines), "First"), 1, entries, new HashSet<Integer>());
			}
		}
		if (entries.isEmpty()) {
			return false;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
		for (int i = 0; i < entries.size(); i++) {
			String[] e = entries.get(i);
			boolean top = e[0].equals("1");
			if (top && i > 0) {
				sb.append("</tree>\n");
			}
			sb.append(top ? "<tree " : "<node ").append("id=\"").append(i + 1).append("\" title=\"").append(escape(e[1]))
					.append("\" page=\"").append(e[2]).append("\" level=\"").append(e[0]).append("\" type=\"6\"")
					.append(top ? ">\n" : "/>\n");
		}
		sb.append("</tree>\n");
		sb.append("</catalog>\n");
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(path)), "UTF-8");
			try {
				w.write(sb.toString());
			} finally {
				w.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** creatCatxml writes the whole contents; nothing is left to add. */
	public void addCatxml(String path) {
	}

	private void readObjects(String text) {
		Matcher m = OBJ.matcher(text);
		while (m.find()) {
			mObjects.put(Integer.parseInt(m.group(1)), m.group(2));
		}
	}

	/** The objects packed in a Flate-compressed object stream. */
	private void readObjectStream(String obj) {
		byte[] data = streamData(obj);
		if (data == null) {
			return;
		}
		String s = new String(data, LATIN1);
		int n = intValue(obj, "N");
		int first = intValue(obj, "First");
		if (n <= 0 || first <= 0 || first > s.length()) {
			return;
		}
		String[] header = s.substring(0, first).trim().split("\\s+");
		for (int i = 0; i + 1 < header.length && i / 2 < n; i += 2) {
			int num = Integer.parseInt(header[i]);
			int start = first + Integer.parseInt(header[i + 1]);
			int end = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : s.length();
			if (start <= end && end <= s.length() && !mObjects.containsKey(num)) {
				mObjects.put(num, s.substring(start, end));
			}
		}
	}

	private static byte[] streamData(String obj) {
		int s = obj.indexOf("stream");
		int e = obj.lastIndexOf("endstream");
		if (s < 0 || e < s || !obj.contains("/FlateDecode")) {
			return null;
		}
		s += 6;
		if (obj.charAt(s) == '\r') {
			s++;
		}
		if (obj.charAt(s) == '\n') {
			s++;
		}
		byte[] in = obj.substring(s, e).getBytes(LATIN1);
		Inflater inflater = new Inflater();
		inflater.setInput(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} catch (java.util.zip.DataFormatException ex) {
			return null;
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	private void collectPages(int num, Set<Integer> seen) {
		String obj = mObjects.get(num);
		if (obj == null || !seen.add(num)) {
			return;
		}
		String type = type(obj);
		if (type.equals("Page")) {
			mPages.add(num);
		} else if (type.equals("Pages")) {
			int k = obj.indexOf("/Kids");
			int open = obj.indexOf('[', k);
			int close = obj.indexOf(']', open);
			if (k < 0 || open < 0 || close < 0) {
				return;
			}
			Matcher m = REF.matcher(obj.substring(open, close));
			while (m.find()) {
				collectPages(Integer.parseInt(m.group(1)), seen);
			}
		}
	}

	private void collectOutline(int num, int level, List<String[]> entries, Set<Integer> seen) {
		while (num >= 0 && seen.add(num)) {
			String item = mObjects.get(num);
			if (item == null) {
				return;
			}
			int t = item.indexOf("/Title");
			String title = t < 0 ? "" : pdfString(item, t + 6);
			entries.add(new String[] { String.valueOf(level), title, String.valueOf(destPage(item)) });
			collectOutline(ref(item, "First"), level + 1, entries, seen);
			num = ref(item, "Next");
		}
	}

	/** The page an outline item points at (its /Dest or GoTo action), 1 when it names none. */
	private int destPage(String item) {
		Matcher m = DEST.matcher(item);
		if (m.find()) {
			int index = mPages.indexOf(Integer.parseInt(m.group(1)));
			if (index >= 0) {
				return index + 1;
			}
		}
		return 1;
	}

	private float[] mediaBox(int page) {
		float[] box = { 0, 0, 612, 792 };
		String obj = mObjects.get(page);
		int m = obj == null ? -1 : obj.indexOf("/MediaBox");
		if (m >= 0) {
			int open = obj.indexOf('[', m);
			int close = obj.indexOf(']', open);
			if (open >= 0 && close > open) {
				String[] v = obj.substring(open + 1, close).trim().split("\\s+");
				if (v.length == 4) {
					try {
						for (int i = 0; i < 4; i++) {
							box[i] = Float.parseFloat(v[i]);
						}
					} catch (NumberFormatException e) {
						return new float[] { 0, 0, 612, 792 };
					}
				}
			}
		}
		if (box[2] - box[0] <= 0 || box[3] - box[1] <= 0) {
			return new float[] { 0, 0, 612, 792 };
		}
		return box;
	}

	private static String type(String obj) {
		Matcher m = Pattern.compile("/Type\\s*/(\\w+)").matcher(obj);
		return m.find() ? m.group(1) : "";
	}

	/** The object number that key refers to in obj, -1 when it refers to none. */
	private static int ref(String obj, String key) {
		if (obj == null) {
			return -1;
		}
		Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(obj);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static int intValue(String obj, String key) {
		Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)").matcher(obj);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The PDF string (literal or hex) starting at or after from; UTF-16BE with its mark, else Latin-1. */
	private static String pdfString(String s, int from) {
		int i = from;
		while (i < s.length() && s.charAt(i) != '(' && s.charAt(i) != '<') {
			i++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (i < s.length() && s.charAt(i) == '<') {
			int end = s.indexOf('>', i);
			String hex = s.substring(i + 1, end < 0 ? s.length() : end).replaceAll("\\s", "");
			for (int k = 0; k + 1 < hex.length(); k += 2) {
				out.write(Integer.parseInt(hex.substring(k, k + 2), 16));
			}
		} else if (i < s.length()) {
			int depth = 0;
			for (i++; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < s.length()) {
					char n = s.charAt(++i);
					if (n >= '0' && n <= '7') {
						int v = 0;
						int k = 0;
						for (; k < 3 && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '7'; k++, i++) {
							v = v * 8 + (s.charAt(i) - '0');
						}
						i--;
						out.write(v);
					} else {
						int idx = "nrtbf".indexOf(n);
						out.write(idx >= 0 ? "\n\r\t\b\f".charAt(idx) : n);
					}
				} else if (c == '(') {
					depth++;
					out.write(c);
				} else if (c == ')') {
					if (depth-- == 0) {
						break;
					}
					out.write(c);
				} else {
					out.write(c);
				}
			}
		}
		byte[] b = out.toByteArray();
		if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
		}
		return new String(b, LATIN1);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
