/*
 * Keeps the unfinished catalogue downloads in an XML file under the home folder, keyed by ssid.
 * Each lookup or removal reads the whole file with read() into an insertion-ordered map. A removal
 * then rewrites the whole file with write(). The public methods are synchronized on the single
 * instance, so a removal's read and rewrite are not interleaved with another call through it. Read
 * and write errors are only logged.
 */
package com.elnoren.download.util;

import android.util.Log;
import android.util.Xml;

import com.elnoren.core.util.StringUtil;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloads in progress that came from an OPDS catalogue, kept in
 * homeFolder/downloading.xml: &lt;books&gt;&lt;book ssid="" title="" author="" bookType=""
 * protocol=""/&gt;...&lt;/books&gt;. Their protocol is the book file's own URL.
 */
public class DownloadingXmlParser {
	private static final String TAG = "DownloadingXmlParser";
	private static DownloadingXmlParser instance;

	/**
	 * Made on first use; synchronized so that threads racing here all get the same instance.
	 */
	public static synchronized DownloadingXmlParser getInstance() {
		if (instance == null)
			instance = new DownloadingXmlParser();
		return instance;
	}

	private File getFile() {
		return new File(ConstantModule.homeFolder, "downloading.xml");
	}

	public synchronized Book getDownloadingBook(int ssid) {
		return read().get(ssid);
	}

	public synchronized void removeDownloadingBook(int ssid) {
		Map<Integer, Book> books = read();
		// The file is rewritten only when the ssid was in it, so removing an unknown ssid leaves
		// the file untouched.
		if (books.remove(ssid) != null)
			write(books);
	}

	private Map<Integer, Book> read() {
		Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
		File f = getFile();
		if (!f.exists())
			return books;
		try {
			InputStream in = new FileInputStream(f);
			try {
				XmlPullParser p = Xml.newPullParser();
				p.setInput(in, "UTF-8");
				for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
					if (ev == XmlPullParser.START_TAG && "book".equals(p.getName())) {
						Book b = new Book();
						b.ssid = StringUtil.parseInt(p.getAttributeValue(null, "ssid"));
						b.title = p.getAttributeValue(null, "title");
						b.author = p.getAttributeValue(null, "author");
						b.bookType = StringUtil.parseInt(p.getAttributeValue(null, "bookType"));
						b.bookProtocol = p.getAttributeValue(null, "protocol");
						// A second element with the same ssid replaces the first one's Book but
						// keeps the first one's place in the LinkedHashMap.
						books.put(b.ssid, b);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, f.getPath(), e);
		}
		return books;
	}

	private void write(Map<Integer, Book> books) {
		try {
			// Opening the stream empties the file, so every book to keep must be in the map passed
			// in.
			OutputStream out = new FileOutputStream(getFile());
			try {
				XmlSerializer s = Xml.newSerializer();
				s.setOutput(out, "UTF-8");
				s.startDocument("UTF-8", true);
				s.startTag(null, "books");
				for (Book b : books.values()) {
					s.startTag(null, "book");
					s.attribute(null, "ssid", String.valueOf(b.ssid));
					// A null title, author or protocol is left out, and getAttributeValue then
					// gives null for it in read(); ssid and bookType are always written.
					if (b.title != null)
						s.attribute(null, "title", b.title);
					if (b.author != null)
						s.attribute(null, "author", b.author);
					s.attribute(null, "bookType", String.valueOf(b.bookType));
					if (b.bookProtocol != null)
						s.attribute(null, "protocol", b.bookProtocol);
					s.endTag(null, "book");
				}
				s.endTag(null, "books");
				s.endDocument();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, getFile().getPath(), e);
		}
	}
}
