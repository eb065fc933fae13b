package com.elnoren.download.dao;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.other.util.UtilBookFileCover;
import com.elnoren.util.DownloadData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The book download service (bound by action ConstantModule.BookDownloadManagerAction) and its
 * downloads, one a book. A download writes homeFolder/&lt;ssid&gt;/dl.temp and records what it
 * fetches in dl.index next to it; a later download of the same book goes on from the bytes in
 * dl.temp (HTTP Range). When all bytes are there, dl.temp becomes the book file and both go.
 */
public class BookDownloadManager extends Service {
	private static final String TAG = "BookDownloadManager";

	private static final Map<Integer, Task> TASKS = new ConcurrentHashMap<Integer, Task>();

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "book-download");
		t.setDaemon(true);
		return t;
	});

	private final IBinder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Told of one book's download, on the thread that runs it (onStart: the thread that calls
	 * start()).
	 */
	public interface PdzListener {
		void onStart(Book book, DownloadHandler handler);

		void onProgress(Book book, long downloaded, long total);

		void onCompleted(Book book, File file);

		void onError(Book book, Exception e);
	}

	public static class PdzListenerAdapter implements PdzListener {
		public void onStart(Book book, DownloadHandler handler) {
		}

		public void onProgress(Book book, long downloaded, long total) {
		}

		public void onCompleted(Book book, File file) {
		}

		public void onError(Book book, Exception e) {
		}
	}

	public interface DownloadHandler {
		void start();

		void cancel();
	}

	/**
	 * The listeners of one download; a listener may remove itself while it is told.
	 */
	public static class DownloadEventAdapter implements PdzListener {
		private final List<PdzListener> listeners = new CopyOnWriteArrayList<PdzListener>();

		public void addListener(PdzListener l) {
			if (l != null && !listeners.contains(l))
				listeners.add(l);
		}

		public void removeListener(PdzListener l) {
			listeners.remove(l);
		}

		public void onStart(Book book, DownloadHandler handler) {
			for (PdzListener l : listeners)
				l.onStart(book, handler);
		}

		public void onProgress(Book book, long downloaded, long total) {
			for (PdzListener l : listeners)
				l.onProgress(book, downloaded, total);
		}

		public void onCompleted(Book book, File file) {
			for (PdzListener l : listeners)
				l.onCompleted(book, file);
		}

		public void onError(Book book, Exception e) {
			for (PdzListener l : listeners)
				l.onError(book, e);
		}
	}

	/**
	 * What dl.index records of a download.
	 */
	public static class IndexInfo {
		private final Properties p;

		IndexInfo(Properties p) {
			this.p = p;
		}

		public String getBookProtocol() {
			return p.getProperty("bookProtocol");
		}

		public String getUrl() {
			return p.getProperty("url");
		}

		/** The book file's length, -1 while the server has not told it. */
		public long getTotal() {
			return Long.parseLong(p.getProperty("total", "-1"));
		}
	}

	public static File getBookFolder(int ssid) {
		return new File(ConstantModule.homeFolder, String.valueOf(ssid));
	}

	/**
	 * The record of the book's download in homeFolder/&lt;ssid&gt;/dl.index, or null.
	 */
	public static IndexInfo getIndexInfo(int ssid) {
		File f = new File(getBookFolder(ssid), "dl.index");
		if (!f.exists())
			return null;
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "dl.index", e);
			return null;
		}
		return new IndexInfo(p);
	}

	public static boolean isRunning(Book book) {
		Task t = TASKS.get(book.ssid);
		return t != null && t.running;
	}

	public static DownloadHandler getDownloadHandler(Book book) {
		return TASKS.get(book.ssid);
	}

	public static DownloadEventAdapter getEventAdapter(Book book) {
		Task t = TASKS.get(book.ssid);
		return t == null ? null : t.events;
	}

	/**
	 * Makes the book's download from uri into saveTo and records it in dl.index; start() runs it.
	 * A book whose download runs (and is not cancelled) already gets that one. Without resume,
	 * bytes that an earlier download left are dropped.
	 */
	public static synchronized DownloadHandler addDownloadTask(Book book, File saveTo, URI uri,
			PdzListener listener, boolean resume) throws IOException {
		Task t = TASKS.get(book.ssid);
		if (t == null || !t.running || t.cancelled) {
			t = new Task(book, saveTo, uri);
			File dir = getBookFolder(book.ssid);
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("can't make " + dir);
			if (!resume)
				t.temp.delete();
			IndexInfo old = getIndexInfo(book.ssid);
			t.writeIndex(old == null ? -1 : old.getTotal());
			TASKS.put(book.ssid, t);
		}
		t.events.addListener(listener);
		return t;
	}

	static class Task implements DownloadHandler, Runnable {
		final Book book;
		final File saveTo;
		final URI uri;
		final File temp;
		final File index;
		final DownloadEventAdapter events = new DownloadEventAdapter();
		volatile boolean running;
		volatile boolean cancelled;

		Task(Book book, File saveTo, URI uri) {
			this.book = book;
			this.saveTo = saveTo;
			this.uri = uri;
			File dir = getBookFolder(book.ssid);
			temp = new File(dir, "dl.temp");
			index = new File(dir, "dl.index");
		}

		void writeIndex(long total) throws IOException {
			Properties p = new Properties();
			if (book.bookProtocol != null)
				p.setProperty("bookProtocol", book.bookProtocol);
			p.setProperty("url", uri.toString());
			p.setProperty("total", String.valueOf(total));
			OutputStream out = new FileOutputStream(index);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		}

		public synchronized void start() {
			if (running || TASKS.get(book.ssid) != this)
				return;
			running = true;
			cancelled = false;
			events.onStart(book, this);
			EXECUTOR.execute(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public void run() {
			try {
				if (download())
					events.onCompleted(book, saveTo);
			} catch (Exception e) {
				Log.e(TAG, "download " + uri, e);
				if (!cancelled)
					events.onError(book, e);
			} finally {
				running = false;
				TASKS.remove(book.ssid, this);
			}
		}

		/**
		 * @return true when the book file is whole, false when cancelled
		 */
		private boolean download() throws IOException {
			if (cancelled)
				return false;
			long have = temp.length();
			HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
			try {
				if (have > 0)
					conn.setRequestProperty("Range", "bytes=" + have + "-");
				int code = conn.getResponseCode();
				long total;
				if (code == HttpURLConnection.HTTP_PARTIAL) {
					String range = conn.getHeaderField("Content-Range");
					total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
				} else if (code == HttpURLConnection.HTTP_OK) {
					have = 0;
					total = conn.getContentLengthLong();
				} else if (code == 416 && have > 0 && have == getIndexTotal()) {
					total = have;
				} else {
					throw new IOException("HTTP " + code + " " + uri);
				}
				writeIndex(total);
				if (have < total || total < 0) {
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(temp, have > 0);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0) {
							if (cancelled)
								return false;
							out.write(buf, 0, n);
							have += n;
							events.onProgress(book, have, total);
						}
					} finally {
						out.close();
						in.close();
					}
				}
				if (total >= 0 && have != total)
					throw new IOException("got " + have + " of " + total + " bytes: " + uri);
			} finally {
				conn.disconnect();
			}
			File dir = saveTo.getParentFile();
			if (dir != null && !dir.isDirectory())
				dir.mkdirs();
			saveTo.delete();
			if (!temp.renameTo(saveTo))
				throw new IOException("can't move " + temp + " to " + saveTo);
			index.delete();
			saveCover();
			return true;
		}

		/** Fetches the cover that the download link names (coverurl=, GB2312-encoded) to the cover file. */
		private void saveCover() {
			int i = book.bookProtocol == null ? -1 : book.bookProtocol.lastIndexOf("coverurl=");
			if (i < 0)
				return;
			try (InputStream in = new DownloadData().download(
					URLDecoder.decode(book.bookProtocol.substring(i + 9), "gb2312"));
					OutputStream out = new FileOutputStream(UtilBookFileCover.getCoverFile(book.ssid))) {
				in.transferTo(out);
			} catch (IOException e) {
				Log.e(TAG, "cover of " + book.ssid, e);
			}
		}

		private long getIndexTotal() {
			IndexInfo info = getIndexInfo(book.ssid);
			return info == null ? -1 : info.getTotal();
		}
	}
}
