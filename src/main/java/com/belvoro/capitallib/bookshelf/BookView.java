/*
 * Shows one shelf book and follows its download while the book is incomplete. setBook, called by
 * the adapter after init, fills the cover and texts, works out the starting percentage from the
 * partial file, and registers this view as the running download's listener if there is one.
 * listenTo keeps at most one such registration. Download callbacks post their UI work to the view
 * and check the ssid again, because a recycled view may show another book by then. Window show and
 * hide events, received while attached, stop progress redraws while hidden and catch up when
 * shown.
 */
package com.belvoro.capitallib.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.download.BookDownloadBridgeProvider;
import com.elnoren.download.dao.BookDownloadManager;
import com.elnoren.download.dao.BookDownloadManager.DownloadEventAdapter;
import com.elnoren.download.dao.BookDownloadManager.DownloadHandler;
import com.elnoren.download.dao.BookDownloadManager.IndexInfo;
import com.elnoren.download.dao.BookDownloadManager.PdzListener;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.document.Book;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.bookshelf.BookOperation.BookViewEventAdapter;
import com.belvoro.capitallib.bookshelf.BookOperation.WindowListener;

import java.io.File;
import java.net.URI;

/**
 * One shelf book (layouts book and book1): cover, title and, until its download is complete,
 * the download's progress. A click reads a complete book, or in edit mode selects it; a long
 * press raises the book's menu.
 */
public class BookView extends LinearLayout implements PdzListener, WindowListener {
	private static final String TAG = "BookView";
	private Book book;
	private ImageView cover;
	private TextView name;
	private TextView author;
	private View processView;
	private ProgressBar processBar;
	private TextView processText;
	private boolean inEditMode;
	private boolean windowShown = true;
	private int percent;
	private BookViewEventAdapter eventAdapter;
	private BookDownloadBridgeProvider downloadProvider;
	/**
	 * The download this view currently listens to; null when none.
	 */
	private DownloadEventAdapter download;
	private CoverBitmapCache coverCache;

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cover = (ImageView) findViewById(R.id.book_cover);
		name = (TextView) findViewById(R.id.book_name);
		author = (TextView) findViewById(R.id.author);
		processView = findViewById(R.id.process_view);
		processBar = (ProgressBar) findViewById(R.id.process_bar);
		processText = (TextView) findViewById(R.id.process_text);
		setLongClickable(true);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (inEditMode)
					toggle();
				else if (book.completed == 1)
					eventAdapter.onReadBook(book.ssid, BookView.this);
			}
		});
	}

	void init(BookViewEventAdapter eventAdapter, BookDownloadBridgeProvider downloadProvider, CoverBitmapCache coverCache) {
		this.eventAdapter = eventAdapter;
		this.downloadProvider = downloadProvider;
		this.coverCache = coverCache;
	}

	void setBook(Book book, Bitmap coverBitmap) {
		// Drops the listener of the book this recycled view showed before.
		listenTo(null);
		this.book = book;
		cover.setImageBitmap(coverBitmap);
		name.setText(book.title);
		if (author != null)
			author.setText(book.author);
		percent = 0;
		if (book.completed != 1) {
			IndexInfo index = BookDownloadManager.getIndexInfo(book.ssid);
			long total = index == null ? -1 : index.getTotal();
			File temp = new File(BookDownloadManager.getBookFolder(book.ssid), "dl.temp");
			// Percentage of bytes already in the temp file: 512 of 2048 bytes gives 25. Without
			// index info the total is -1 and the bar stays at 0.
			if (total > 0)
				percent = (int) (temp.length() * 100 / total);
			boolean running = BookDownloadManager.isRunning(book);
			if (running)
				listenTo(BookDownloadManager.getEventAdapter(book));
			// A book that is incomplete but not downloading gets the error-colored bar.
			setProgressColor(!running);
		}
		showProgress();
	}

	public Book getBook() {
		return book;
	}

	/**
	 * Detaches from the previous download before attaching, so the view is never registered with
	 * two downloads at once.
	 */
	private void listenTo(DownloadEventAdapter adapter) {
		if (download != null)
			download.removeListener(this);
		download = adapter;
		if (adapter != null)
			adapter.addListener(this);
	}

	private void showProgress() {
		processView.setVisibility(book.completed == 1 ? View.GONE : View.VISIBLE);
		processBar.setProgress(percent);
		processText.setText(percent + "%");
	}

	/**
	 * @param paused true for a download that is not running (cancelled, stopped or failed)
	 */
	public void setProgressColor(boolean paused) {
		processBar.setProgressDrawable(getResources().getDrawable(
				paused ? R.drawable.progress_horizontal_error : R.drawable.progress_horizontal));
	}

	/**
	 * Downloads the book again from the URL its last download used.
	 */
	public void autoDownload(Book book) {
		IndexInfo index = BookDownloadManager.getIndexInfo(book.ssid);
		// Without a recorded URL there is nothing to resume, so the call does nothing.
		if (index == null || index.getUrl() == null)
			return;
		try {
			DownloadHandler handler = downloadProvider.addDownloadTask(book, new URI(index.getUrl()), this);
			// Registers before start() so that no event of this download is missed.
			listenTo(BookDownloadManager.getEventAdapter(book));
			handler.start();
		} catch (Exception e) {
			Log.e(TAG, "autoDownload " + book.ssid, e);
			setProgressColor(true);
		}
	}

	public void setInEditMode(boolean b) {
		inEditMode = b;
		if (!b)
			setSelected(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The selected background shows only in edit mode; outside it the view's background is
		// cleared.
		setBackgroundResource(selected && inEditMode ? R.drawable.selected_bg : 0);
	}

	public void toggle() {
		setSelected(!isSelected());
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return new BookOperation(this);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		// Item ids 0 to 5 name the action: 0 read, 1 delete, 2 resume, 3 cancel download, 4 move,
		// 5 details. Read appears only for a complete book. For an incomplete book, cancel or
		// resume appears depending on whether its download is running.
		menu.setHeaderTitle(book.title);
		if (book.completed == 1)
			menu.add(0, 0, 0, R.string.read_book);
		menu.add(0, 1, 1, R.string.delete_book);
		if (book.completed != 1) {
			if (BookDownloadManager.isRunning(book))
				menu.add(0, 3, 3, R.string.cancel_donwload_book);
			else
				menu.add(0, 2, 2, R.string.resume_donwload_book);
		}
		menu.add(0, 4, 4, R.string.move_to_classify_book);
		menu.add(0, 5, 5, R.string.detail_info_book);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		eventAdapter.addWindowListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters from both the window events and the download, so neither keeps calling a
		// detached view.
		eventAdapter.removeWindowListener(this);
		listenTo(null);
		super.onDetachedFromWindow();
	}

	public void onWindowShow() {
		windowShown = true;
		post(new Runnable() {
			public void run() {
				showProgress();
			}
		});
	}

	public void onWindowHidden() {
		windowShown = false;
	}

	public void onStart(final Book b, DownloadHandler handler) {
		post(new Runnable() {
			public void run() {
				if (book.ssid == b.ssid)
					setProgressColor(false);
			}
		});
	}

	public void onProgress(final Book b, long downloaded, long total) {
		// A total of 0 or less gives 0. An unchanged percentage returns early, so there is at most
		// one UI post per percent step.
		int p = total > 0 ? (int) (downloaded * 100 / total) : 0;
		if (book.ssid != b.ssid || p == percent)
			return;
		percent = p;
		// While the window is hidden only percent is stored; onWindowShow redraws with the latest
		// value.
		if (windowShown) {
			post(new Runnable() {
				public void run() {
					if (book.ssid == b.ssid)
						showProgress();
				}
			});
		}
	}

	public void onCompleted(final Book b, File file) {
		post(new Runnable() {
			public void run() {
				if (book.ssid == b.ssid) {
					// Marks the shared Book object complete, which hides the progress and lets a
					// click read it. The cover is fetched again because the finished file may now
					// yield one.
					book.completed = 1;
					showProgress();
					Bitmap fetched = coverCache.createIfNotExist(book.ssid);
					if (fetched != null)
						cover.setImageBitmap(fetched);
				}
			}
		});
	}

	public void onError(final Book b, Exception e) {
		post(new Runnable() {
			public void run() {
				if (book.ssid == b.ssid)
					setProgressColor(true);
			}
		});
	}
}
