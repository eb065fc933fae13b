package com.elnoren.reader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.util.Xml;

import com.elnoren.reader.note.NoteContainer;
import com.elnoren.reader.note.NoteLayer;
import com.elnoren.reader.note.NotePopViewContainer;
import com.elnoren.reader.note.NoteView;
import com.elnoren.reader.note.TagEditor;
import com.elnoren.reader.note.TagLayer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps the hand notes of one book in an XML file, <user root>/note/<key>.ann:
 * <pre>
 * &lt;notes key="12345"&gt;
 *   &lt;note type="6" no="3" style="3" color="-2147483393" width="5" points="0.1,0.2 0.5,0.2"/&gt;
 *   &lt;note type="6" no="3" style="2" color="-2147483393" width="5" points="0.3,0.4"&gt;tag text&lt;/note&gt;
 *   &lt;note type="6" no="4" style="6" ... link="6:12"/&gt;  (link to page 12 of type 6)
 *   &lt;note type="6" no="4" style="6" ... link="0"&gt;http://...&lt;/note&gt;  (link to a web page)
 * &lt;/notes&gt;
 * </pre>
 * type and no are the page; style is NoteView's mNoteStyle; points are fractions of the page
 * image, so notes follow the image when it is zoomed or moved. Every change is written at once,
 * in the background.
 */
public class NoteXmlParser {
	private static final String TAG = "NoteXmlParser";

	/** One writer for all note files, so a file is read only after its pending writes. */
	private static final ExecutorService SAVER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	/** One note on one page. */
	public static class Note {
		public int pageType;
		public int pageNo;
		public int style;
		public int color;
		public int width;
		/** x0,y0,x1,y1,... as fractions of the page image. */
		public float[] points = new float[0];
		/** The tag text, or for a web link its URL. */
		public String text = "";
		/** Link target page type (1..9), 0 for a web link. */
		public int linkType;
		public int linkNo;
	}

	protected Context mContext;
	protected String mKey;
	protected File mHomeFolder;
	protected String mPublicDir;
	protected String mPath;
	protected boolean mLoaded = false;
	protected boolean mChanged = false;
	protected final List<Note> mNotes = new ArrayList<Note>();

	private NoteView mNoteView;
	private NoteContainer mNoteContainer;
	private NotePopViewContainer mNotePopViewContainer;
	private TagEditor mTagEditor;

	public NoteXmlParser(Context context, NoteView noteView, NoteContainer noteContainer,
			NotePopViewContainer popViewContainer, TagEditor tagEditor, String key) {
		this(context, key);
		mNoteView = noteView;
		mNoteContainer = noteContainer;
		mNotePopViewContainer = popViewContainer;
		mTagEditor = tagEditor;
	}

	protected NoteXmlParser(Context context, String key) {
		mContext = context;
		mKey = key;
	}

	public void setHomeFolder(File homeFolder) {
		mHomeFolder = homeFolder;
	}

	/** The public user's folder; notes made there before signing in are taken over. */
	public void setPublicDir(String publicDir) {
		mPublicDir = publicDir;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * Reads the note file at path. A missing file starts an empty list, or the same book's notes
	 * from the public folder. Only an unreadable file leaves the parser not loaded.
	 */
	public void loadDom(String path) {
		mPath = path;
		mNotes.clear();
		mChanged = false;
		mLoaded = false;
		waitForSaves();
		File file = new File(path);
		if (!file.exists() && mPublicDir != null) {
			File pub = new File(new File(mPublicDir, "note"), file.getName());
			if (!pub.getAbsolutePath().equals(file.getAbsolutePath()) && pub.exists()) {
				file = pub;
				mChanged = true;
			}
		}
		if (!file.exists()) {
			mLoaded = true;
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList list = doc.getElementsByTagName("note");
			for (int i = 0; i < list.getLength(); i++) {
				mNotes.add(readNote((Element) list.item(i)));
			}
			mLoaded = true;
		} catch (Exception e) {
			Log.e(TAG, "loadDom " + path + ": " + e);
		}
	}

	private static void waitForSaves() {
		try {
			SAVER.submit(new Runnable() {
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			Log.e(TAG, "waitForSaves: " + e);
		}
	}

	private static Note readNote(Element e) {
		Note n = new Note();
		n.pageType = Integer.parseInt(e.getAttribute("type"));
		n.pageNo = Integer.parseInt(e.getAttribute("no"));
		n.style = Integer.parseInt(e.getAttribute("style"));
		n.color = Integer.parseInt(e.getAttribute("color"));
		n.width = Integer.parseInt(e.getAttribute("width"));
		String pts = e.getAttribute("points").trim();
		String[] xy = pts.length() == 0 ? new String[0] : pts.split("[ ,]+");
		n.points = new float[xy.length];
		for (int i = 0; i < xy.length; i++) {
			n.points[i] = Float.parseFloat(xy[i]);
		}
		String link = e.getAttribute("link");
		if (link.length() > 0) {
			String[] tn = link.split(":");
			n.linkType = Integer.parseInt(tn[0]);
			n.linkNo = tn.length > 1 ? Integer.parseInt(tn[1]) : 0;
		}
		n.text = e.getTextContent();
		return n;
	}

	/** Writes the notes if they changed since the last write; the file is written in the background. */
	public void asychronousSave() {
		if (!mChanged || mPath == null) {
			return;
		}
		mChanged = false;
		final String path = mPath;
		final String xml = toXml();
		SAVER.execute(new Runnable() {
			public void run() {
				try {
					File file = new File(path);
					file.getParentFile().mkdirs();
					File tmp = new File(path + ".tmp");
					OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
					w.write(xml);
					w.close();
					if (!tmp.renameTo(file)) {
						Log.e(TAG, "save: cannot replace " + path);
					}
				} catch (Exception e) {
					Log.e(TAG, "save " + path + ": " + e);
				}
			}
		});
	}

	private String toXml() {
		try {
			StringWriter out = new StringWriter();
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out);
			s.startDocument("UTF-8", true);
			s.startTag(null, "notes");
			s.attribute(null, "key", String.valueOf(mKey));
			for (Note n : mNotes) {
				s.startTag(null, "note");
				s.attribute(null, "type", String.valueOf(n.pageType));
				s.attribute(null, "no", String.valueOf(n.pageNo));
				s.attribute(null, "style", String.valueOf(n.style));
				s.attribute(null, "color", String.valueOf(n.color));
				s.attribute(null, "width", String.valueOf(n.width));
				StringBuilder pts = new StringBuilder();
				for (int i = 0; i + 1 < n.points.length; i += 2) {
					pts.append(i == 0 ? "" : " ").append(n.points[i]).append(',').append(n.points[i + 1]);
				}
				s.attribute(null, "points", pts.toString());
				if (n.style == 6) {
					s.attribute(null, "link", n.linkType == 0 ? "0" : n.linkType + ":" + n.linkNo);
				}
				s.text(n.text == null ? "" : n.text);
				s.endTag(null, "note");
			}
			s.endTag(null, "notes");
			s.endDocument();
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The notes of one page, oldest first. */
	public List<Note> getPageNotes(int pageType, int pageNo) {
		List<Note> list = new ArrayList<Note>();
		for (Note n : mNotes) {
			if (n.pageType == pageType && n.pageNo == pageNo) {
				list.add(n);
			}
		}
		return list;
	}

	public void add(Note note) {
		mNotes.add(note);
		changed();
	}

	/** Saves a note whose fields were changed. */
	public void update(Note note) {
		changed();
	}

	public void removeNote(Note note) {
		if (mNotes.remove(note)) {
			changed();
		}
	}

	/** Removes the newest note of the page; false when the page has none. */
	public boolean removeLast(int pageType, int pageNo) {
		List<Note> page = getPageNotes(pageType, pageNo);
		if (page.isEmpty()) {
			return false;
		}
		removeNote(page.get(page.size() - 1));
		return true;
	}

	public void removeAll() {
		mNotes.clear();
		changed();
	}

	/** Removes the note that a layer dragged onto the delete bar shows. */
	public void remove(NoteLayer noteLayer, TagLayer tagLayer) {
		if (noteLayer != null) {
			removeNote(noteLayer.getNote());
		}
		if (tagLayer != null) {
			removeNote(tagLayer.getNote());
		}
	}

	private void changed() {
		mChanged = true;
		asychronousSave();
		onNotesChanged();
	}

	/** Shows the notes again after a change. */
	protected void onNotesChanged() {
		if (mNotePopViewContainer != null) {
			mNotePopViewContainer.setmSelectedNote(null);
		}
		if (mNoteView != null) {
			mNoteView.clearExactModel();
		}
		if (mNoteContainer != null) {
			mNoteContainer.setIsLoaded(false);
			mNoteContainer.reLoad();
		}
	}

	/**
	 * Fills list with one map a page that has notes, in page order: "pageType" (Integer),
	 * "pageNum" (String), the notes by kind ("lines", "liberalLs", "highLts", "notes", "links",
	 * each a list of maps holding the "note"), and "bitmap", a thumbnail of the page's notes of
	 * thumbSize, or null when thumbSize is null.
	 */
	public void getNoteList(List<Map<String, Object>> list, Point thumbSize) {
		List<Note> sorted = new ArrayList<Note>(mNotes);
		Collections.sort(sorted, new Comparator<Note>() {
			public int compare(Note a, Note b) {
				return a.pageType != b.pageType ? a.pageType - b.pageType : a.pageNo - b.pageNo;
			}
		});
		Map<String, Object> page = null;
		Note last = null;
		for (Note n : sorted) {
			if (last == null || last.pageType != n.pageType || last.pageNo != n.pageNo) {
				page = new HashMap<String, Object>();
				page.put("pageType", n.pageType);
				page.put("pageNum", String.valueOf(n.pageNo));
				for (String kind : new String[] { "lines", "liberalLs", "highLts", "notes", "links" }) {
					page.put(kind, new ArrayList<Map<String, Object>>());
				}
				page.put("bitmap", thumbSize == null ? null : thumbnail(n, thumbSize));
				list.add(page);
			}
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("note", n);
			listOf(page, kindOf(n.style)).add(item);
			last = n;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> listOf(Map<String, Object> page, String kind) {
		return (List<Map<String, Object>>) page.get(kind);
	}

	private static String kindOf(int style) {
		switch (style) {
		case 2:
			return "notes";
		case 3:
			return "lines";
		case 5:
			return "liberalLs";
		case 6:
			return "links";
		default:
			return "highLts";
		}
	}

	private Bitmap thumbnail(Note first, Point size) {
		Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Canvas c = new Canvas(bmp);
		float scale = (float) size.x / Math.max(1, mContext.getResources().getDisplayMetrics().widthPixels);
		for (Note n : getPageNotes(first.pageType, first.pageNo)) {
			NoteLayer.drawNote(c, n, 0, 0, size.x, size.y, scale);
		}
		return bmp;
	}
}
