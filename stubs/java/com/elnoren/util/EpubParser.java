package com.elnoren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import com.elnoren.other.document.Book;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.document.PageWordInfo;
import com.elnoren.reader.document.WordInfo;
import com.elnoren.reader.document.bookCatelog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the native EPUB/TXT text renderer that the reader names (com.elnoren.util.EpubParser).
 * It does the renderer's work in Java, from the file: it unzips an EPUB and reads the text of its
 * spine (the contents from its NCX), or decodes a TXT (by its byte-order mark, else UTF-8, else
 * GBK; chapters start at heading lines such as "第三章" or "Chapter 3"); it lays the text out into
 * pages of the output size, font size, spacing and margins the reader gives; and it draws each
 * page's text into a bitmap. A position in the book is a read record "chapter:offset" (chapter
 * index, character offset in that chapter); page numbers count from 1. The whole book is laid out
 * when it opens, so the status is 1 (done) from then on, or -1 when the file can't be read.
 */
public class EpubParser {
	private static final String TAG = "EpubParser";
	private static final int MIN_FONT_SIZE = 1;
	private static final int MAX_FONT_SIZE = 9;
	private static final Pattern TXT_HEADING = Pattern.compile(
			"^\\s*(第[0-9０-９零〇一二三四五六七八九十百千万]+[章节回卷部篇]|(?i:chapter)\\s+[0-9IVXLC]+\\b).*$",
			Pattern.MULTILINE);
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	private final Context mContext;
	private int mOutputWidth = 480;
	private int mOutputHeight = 800;
	private int mFontSize = 4;
	private String mFontFilePath = "";
	private int mLineSpace = 0;
	private int mWordSpace = 0;
	private final Rect mMargin = new Rect();
	private int mForeColor = Color.BLACK;
	private int mBackColor = Color.WHITE;

	private int mStatus = 0;
	private final List<Chapter> mChapters = new ArrayList<Chapter>();
	private final List<bookCatelog> mCatalog = new ArrayList<bookCatelog>();
	private final List<Page> mPages = new ArrayList<Page>();
	private boolean mLaidOut = false;
	private Paint mPaint;
	private int mTextHeight;
	private int mAscent;

	private static class Chapter {
		String text;
		float[] widths;
	}

	private static class Page {
		int chapter;
		List<int[]> lines = new ArrayList<int[]>(); // {start, end} offsets in the chapter

		int start() {
			return lines.get(0)[0];
		}

		int end() {
			return lines.get(lines.size() - 1)[1];
		}
	}

	public EpubParser(Context context) {
		mContext = context;
	}

	public synchronized void setOutputWidth(int w) {
		mOutputWidth = w;
		mLaidOut = false;
	}

	public synchronized void setOutputHeight(int h) {
		mOutputHeight = h;
		mLaidOut = false;
	}

	/** A size step from 1 (smallest) to 9; step n is 10 + 2n sp. */
	public synchronized void setFontSize(int size) {
		mFontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
		mLaidOut = false;
	}

	public synchronized int getFontSize() {
		return mFontSize;
	}

	/** The display names of the fonts; only the font files matter for the layout. */
	public void setFontTitle(String title) {
	}

	public void setFontTitleEng(String title) {
	}

	/** The font file the text is set in; the system font when the file can't be used. */
	public synchronized void setFontFilePath(String path) {
		mFontFilePath = path;
		mLaidOut = false;
	}

	public synchronized String getFontFilePath() {
		return mFontFilePath;
	}

	/** Latin text is set in the same font as the rest. */
	public void setFontFilePathEng(String path) {
	}

	public synchronized void setLineSpace(int px) {
		mLineSpace = px;
		mLaidOut = false;
	}

	public synchronized void setWordSpace(int px) {
		mWordSpace = px;
		mLaidOut = false;
	}

	public synchronized void setMargin(int left, int top, int right, int bottom) {
		mMargin.set(left, top, right, bottom);
		mLaidOut = false;
	}

	public synchronized Rect getMargin() {
		return new Rect(mMargin);
	}

	public synchronized void setForegroundColor(int b, int g, int r) {
		mForeColor = Color.rgb(r, g, b);
	}

	public synchronized void setBackgroundColor(int b, int g, int r) {
		mBackColor = Color.rgb(r, g, b);
	}

	/** The folder the native renderer keeps its records in; the layout here lives in memory. */
	public void setCurrentBookRecordPath(String path) {
	}

	/**
	 * Opens and lays out an EPUB (by its .epub ending) or a TXT book. Returns its page count; 0
	 * with status -1 when the file can't be read.
	 */
	public synchronized int openBookNew(String path) {
		closeBook();
		try {
			File file = new File(path);
			if (path.toLowerCase().endsWith(".epub")) {
				readEpub(file);
			} else {
				readTxt(file);
			}
			layout();
			mStatus = 1;
			return mPages.size();
		} catch (Exception e) {
			Log.e(TAG, "can't open " + path, e);
			closeBook();
			mStatus = -1;
			return 0;
		}
	}

	/** 1 when the open book is laid out, -1 when it could not be read, 0 with no book. */
	public synchronized int getStatus() {
		return mStatus;
	}

	public synchronized int getAllPageNum() {
		ensureLaidOut();
		return mPages.size();
	}

	public synchronized void closeBook() {
		mChapters.clear();
		mCatalog.clear();
		mPages.clear();
		mStatus = 0;
	}

	/** A Book with the title read from the file (EPUB metadata, else the file name). */
	public Book getBookInfoTest(String path, String className) {
		Book book = new Book();
		book.bookPath = path;
		book.title = new File(path).getName();
		if (path.toLowerCase().endsWith(".epub")) {
			try {
				ZipFile zip = new ZipFile(path);
				try {
					String title = readOpf(zip, opfPath(zip), null, null, null);
					if (title != null) {
						book.title = title;
					}
				} finally {
					zip.close();
				}
			} catch (Exception e) {
				return null;
			}
		}
		return book;
	}

	/** One font size step up, laid out again; -1 at the largest size. */
	public synchronized int zoomIn() {
		if (mFontSize >= MAX_FONT_SIZE) {
			return -1;
		}
		setFontSize(mFontSize + 1);
		ensureLaidOut();
		return 0;
	}

	/** One font size step down, laid out again; -1 at the smallest size. */
	public synchronized int zoomOut() {
		if (mFontSize <= MIN_FONT_SIZE) {
			return -1;
		}
		setFontSize(mFontSize - 1);
		ensureLaidOut();
		return 0;
	}

	public synchronized bookCatelog[] getCatalog() {
		return mCatalog.toArray(new bookCatelog[mCatalog.size()]);
	}

	/** The first page of the chapter, or of the next one with text; -1 past the last. */
	public synchronized int getChapterFirstPage(int chapter) {
		ensureLaidOut();
		for (int i = 0; i < mPages.size(); i++) {
			if (mPages.get(i).chapter >= chapter) {
				return i + 1;
			}
		}
		return -1;
	}

	/** The chapter that page pageNo shows, -1 for no such page. */
	public synchronized int getChapterOfPage(int pageNo) {
		ensureLaidOut();
		return pageNo >= 1 && pageNo <= mPages.size() ? mPages.get(pageNo - 1).chapter : -1;
	}

	/** The read record of the first character of page pageNo, "" for no such page. */
	public synchronized String getPageStartRecord(int pageNo) {
		ensureLaidOut();
		if (pageNo < 1 || pageNo > mPages.size()) {
			return "";
		}
		Page p = mPages.get(pageNo - 1);
		return p.chapter + ":" + p.start();
	}

	/** The read record just after the last character of page pageNo, "" for no such page. */
	public synchronized String getPageEndRecord(int pageNo) {
		ensureLaidOut();
		if (pageNo < 1 || pageNo > mPages.size()) {
			return "";
		}
		Page p = mPages.get(pageNo - 1);
		return p.chapter + ":" + p.end();
	}

	/** The page that shows the position of the record, -1 for a record outside the book. */
	public synchronized int getPageNumberByRecord(String record) {
		ensureLaidOut();
		int colon = record == null ? -1 : record.indexOf(':');
		if (colon <= 0) {
			return -1;
		}
		int chapter;
		int offset;
		try {
			chapter = Integer.parseInt(record.substring(0, colon).trim());
			offset = Integer.parseInt(record.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
		int found = -1;
		for (int i = 0; i < mPages.size(); i++) {
			Page p = mPages.get(i);
			if (p.chapter == chapter && (found < 0 || p.start() <= offset)) {
				found = i + 1;
			}
		}
		return found;
	}

	/** The text layout of page pageNo, in the page bitmap's coordinates; null for no such page. */
	public synchronized PageWordInfo getPageWordInfo(int pageNo) {
		ensureLaidOut();
		if (pageNo < 1 || pageNo > mPages.size()) {
			return null;
		}
		Page p = mPages.get(pageNo - 1);
		Chapter c = mChapters.get(p.chapter);
		PageWordInfo pwi = new PageWordInfo();
		pwi.lines = new LineInfo[p.lines.size()];
		for (int l = 0; l < p.lines.size(); l++) {
			int[] se = p.lines.get(l);
			LineInfo li = new LineInfo();
			li.index = l;
			li.y = lineTop(l);
			li.Height = mTextHeight;
			li.words = new WordInfo[se[1] - se[0]];
			float x = mMargin.left;
			for (int i = se[0]; i < se[1]; i++) {
				WordInfo wi = new WordInfo();
				wi.x = Math.round(x);
				wi.y = li.y;
				wi.width = Math.round(c.widths[i]);
				wi.lineHeight = mTextHeight;
				wi.index = i - se[0];
				wi.contentID = p.chapter;
				wi.offset = i;
				wi.WordUnicod = c.text.charAt(i);
				wi.lineIndex = l;
				wi.lineLength = li.words.length;
				li.words[i - se[0]] = wi;
				x += c.widths[i] + mWordSpace;
			}
			pwi.lines[l] = li;
		}
		return pwi;
	}

	/** Page pageNo drawn at the output size in the current colours; null for no such page. */
	public synchronized Bitmap drawPage(int pageNo) {
		ensureLaidOut();
		if (pageNo < 1 || pageNo > mPages.size()) {
			return null;
		}
		Page p = mPages.get(pageNo - 1);
		Chapter c = mChapters.get(p.chapter);
		Bitmap bitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(mBackColor);
		Canvas canvas = new Canvas(bitmap);
		mPaint.setColor(mForeColor);
		for (int l = 0; l < p.lines.size(); l++) {
			int[] se = p.lines.get(l);
			float x = mMargin.left;
			float baseline = lineTop(l) - mAscent;
			for (int i = se[0]; i < se[1]; i++) {
				canvas.drawText(c.text, i, i + 1, x, baseline, mPaint);
				x += c.widths[i] + mWordSpace;
			}
		}
		return bitmap;
	}

	private int lineTop(int line) {
		return mMargin.top + line * (mTextHeight + mLineSpace);
	}

	private void ensureLaidOut() {
		if (!mLaidOut && mStatus == 1) {
			layout();
		}
	}

	/**
	 * Breaks every chapter into lines that fit the text width (at a space for Latin words, at
	 * any character otherwise, always at a paragraph end) and the lines into pages; each chapter
	 * starts a page.
	 */
	private void layout() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10 + 2 * mFontSize,
				mContext.getResources().getDisplayMetrics()));
		mPaint.setTypeface(typeface());
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		mAscent = fm.ascent;
		mTextHeight = Math.max(1, fm.descent - fm.ascent);
		int width = Math.max(1, mOutputWidth - mMargin.left - mMargin.right);
		int height = mOutputHeight - mMargin.top - mMargin.bottom;
		int linesPerPage = Math.max(1, (height + mLineSpace) / (mTextHeight + mLineSpace));

		mPages.clear();
		for (int ci = 0; ci < mChapters.size(); ci++) {
			Chapter c = mChapters.get(ci);
			c.widths = new float[c.text.length()];
			mPaint.getTextWidths(c.text, 0, c.text.length(), c.widths);
			Page page = null;
			int pos = 0;
			while (pos < c.text.length()) {
				int end = breakLine(c, pos, width);
				if (page == null) {
					page = new Page();
					page.chapter = ci;
				}
				page.lines.add(new int[] { pos, end });
				pos = end;
				if (pos < c.text.length() && c.text.charAt(pos) == '\n') {
					pos++;
				} else {
					while (pos < c.text.length() && c.text.charAt(pos) == ' ') {
						pos++;
					}
				}
				if (page.lines.size() == linesPerPage) {
					mPages.add(page);
					page = null;
				}
			}
			if (page != null) {
				mPages.add(page);
			}
		}
		mLaidOut = true;
	}

	private int breakLine(Chapter c, int start, int width) {
		float x = 0;
		for (int i = start; i < c.text.length(); i++) {
			char ch = c.text.charAt(i);
			if (ch == '\n') {
				return i;
			}
			x += c.widths[i];
			if (x > width && i > start) {
				if (Character.isLetterOrDigit(ch)) {
					int space = c.text.lastIndexOf(' ', i - 1);
					if (space > start) {
						return space;
					}
				}
				return i;
			}
			x += mWordSpace;
		}
		return c.text.length();
	}

	private Typeface typeface() {
		if (mFontFilePath != null && new File(mFontFilePath).isFile()) {
			try {
				return Typeface.createFromFile(mFontFilePath);
			} catch (RuntimeException e) {
				Log.w(TAG, "font " + mFontFilePath + " can't be used", e);
			}
		}
		return Typeface.DEFAULT;
	}

	private void addChapter(String text, String title, int level) {
		Chapter c = new Chapter();
		c.text = text;
		mChapters.add(c);
		if (title != null) {
			bookCatelog cat = new bookCatelog();
			cat.level = level;
			cat.id = mChapters.size() - 1;
			cat.title = title;
			mCatalog.add(cat);
		}
	}

	// ---------------------------------------------------------------- TXT

	private void readTxt(File file) throws IOException {
		String text = decode(readAll(new FileInputStream(file))).replace("\r\n", "\n").replace('\r', '\n');
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String bookTitle = dot > 0 ? name.substring(0, dot) : name;
		Matcher m = TXT_HEADING.matcher(text);
		int from = 0;
		String title = bookTitle;
		while (m.find()) {
			// the text before a heading: the chapter of the heading before it, or a preface
			String before = text.substring(from, m.start()).trim();
			if (before.length() > 0) {
				addChapter(before, title, 1);
			}
			from = m.start();
			title = shorten(m.group().trim());
		}
		addChapter(text.substring(from).trim(), title, 1);
	}

	/** UTF-8 or UTF-16 by byte-order mark, else UTF-8 when the bytes are valid UTF-8, else GBK. */
	private static String decode(byte[] b) {
		if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
			return new String(b, 3, b.length - 3, Charset.forName("UTF-8"));
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16LE"));
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
		}
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, Charset.forName("GBK"));
		}
	}

	// ---------------------------------------------------------------- EPUB

	private void readEpub(File file) throws IOException, XmlPullParserException {
		ZipFile zip = new ZipFile(file);
		try {
			String opf = opfPath(zip);
			List<String> spine = new ArrayList<String>();
			String[] ncx = new String[1];
			readOpf(zip, opf, new HashMap<String, String>(), spine, ncx);
			Map<String, Integer> chapterOfHref = new HashMap<String, Integer>();
			for (String href : spine) {
				chapterOfHref.put(href, chapterOfHref.size());
				ZipEntry e = zip.getEntry(href);
				String html = e == null ? "" : new String(readAll(zip.getInputStream(e)), Charset.forName("UTF-8"));
				addChapter(htmlToText(html), null, 0);
			}
			if (ncx[0] != null && zip.getEntry(ncx[0]) != null) {
				readNcx(zip, ncx[0], chapterOfHref);
			}
			if (mCatalog.isEmpty()) {
				for (int i = 0; i < mChapters.size(); i++) {
					String text = mChapters.get(i).text;
					if (text.length() > 0) {
						bookCatelog cat = new bookCatelog();
						cat.level = 1;
						cat.id = i;
						int nl = text.indexOf('\n');
						cat.title = shorten(nl > 0 ? text.substring(0, nl) : text);
						mCatalog.add(cat);
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	private static String opfPath(ZipFile zip) throws IOException {
		ZipEntry container = zip.getEntry("META-INF/container.xml");
		if (container == null) {
			throw new IOException("no META-INF/container.xml");
		}
		String xml = new String(readAll(zip.getInputStream(container)), Charset.forName("UTF-8"));
		Matcher m = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"").matcher(xml);
		if (!m.find()) {
			throw new IOException("no rootfile");
		}
		return m.group(1);
	}

	/**
	 * Reads the package document: fills the manifest (id -> zip path), the spine's zip paths and
	 * the NCX's zip path where given; returns the dc:title.
	 */
	private static String readOpf(ZipFile zip, String opf, Map<String, String> manifest, List<String> spine,
			String[] ncx) throws IOException, XmlPullParserException {
		ZipEntry e = zip.getEntry(opf);
		if (e == null) {
			throw new IOException("no " + opf);
		}
		String dir = opf.contains("/") ? opf.substring(0, opf.lastIndexOf('/') + 1) : "";
		XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
		xp.setInput(new StringReader(new String(readAll(zip.getInputStream(e)), Charset.forName("UTF-8"))));
		String title = null;
		String tocId = null;
		List<String> idrefs = new ArrayList<String>();
		for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
			if (ev != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xp.getName();
			if (name.equals("dc:title") && title == null) {
				title = xp.nextText().trim();
			} else if (name.equals("item") && manifest != null) {
				manifest.put(xp.getAttributeValue(null, "id"), resolve(dir, xp.getAttributeValue(null, "href")));
			} else if (name.equals("spine")) {
				tocId = xp.getAttributeValue(null, "toc");
			} else if (name.equals("itemref")) {
				idrefs.add(xp.getAttributeValue(null, "idref"));
			}
		}
		if (spine != null) {
			for (String id : idrefs) {
				if (manifest.get(id) != null) {
					spine.add(manifest.get(id));
				}
			}
			ncx[0] = tocId == null ? null : manifest.get(tocId);
		}
		return title;
	}

	/** The NCX's navPoints become the contents, their nesting depth the level. */
	private void readNcx(ZipFile zip, String ncx, Map<String, Integer> chapterOfHref)
			throws IOException, XmlPullParserException {
		String dir = ncx.contains("/") ? ncx.substring(0, ncx.lastIndexOf('/') + 1) : "";
		XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
		xp.setInput(new StringReader(new String(readAll(zip.getInputStream(zip.getEntry(ncx))), Charset.forName("UTF-8"))));
		int depth = 0;
		String label = null;
		for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
			if (ev == XmlPullParser.START_TAG) {
				String name = xp.getName();
				if (name.equals("navPoint")) {
					depth++;
					label = null;
				} else if (name.equals("text") && depth > 0 && label == null) {
					label = xp.nextText().trim();
				} else if (name.equals("content") && depth > 0) {
					Integer chapter = chapterOfHref.get(resolve(dir, xp.getAttributeValue(null, "src")));
					if (chapter != null) {
						bookCatelog cat = new bookCatelog();
						cat.level = depth;
						cat.id = chapter;
						cat.title = label != null ? label : "";
						mCatalog.add(cat);
					}
				}
			} else if (ev == XmlPullParser.END_TAG && xp.getName().equals("navPoint")) {
				depth--;
			}
		}
	}

	/** The zip path of href (without its #fragment) relative to the folder dir. */
	private static String resolve(String dir, String href) throws IOException {
		if (href == null) {
			return null;
		}
		int hash = href.indexOf('#');
		String path = dir + URLDecoder.decode((hash >= 0 ? href.substring(0, hash) : href).replace("+", "%2B"), "UTF-8");
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(sb.length() > 0 ? "/" : "").append(part);
		}
		return sb.toString();
	}

	/** The text of an XHTML document: block elements become paragraphs, one a line. */
	private static String htmlToText(String html) {
		String s = html.replaceAll("(?is)<head\\b.*?</head>|<script\\b.*?</script>|<style\\b.*?</style>", " ");
		s = s.replaceAll("(?i)<br\\s*/?>", "\n");
		s = s.replaceAll("(?i)</?(p|div|h[1-6]|li|tr|blockquote|section|pre)\\b[^>]*>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		s = decodeEntities(s);
		StringBuilder sb = new StringBuilder();
		for (String line : s.split("\n")) {
			String para = line.replaceAll("[ \\t\\r\\u00a0]+", " ").trim();
			if (para.length() > 0) {
				sb.append(sb.length() > 0 ? "\n" : "").append(para);
			}
		}
		return sb.toString();
	}

	private static String decodeEntities(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else if (e.equals("nbsp")) {
				r = " ";
			} else {
				r = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String shorten(String s) {
		return s.length() > 40 ? s.substring(0, 40) : s;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
