/*
 * Turns shelf cursor rows into BookView items for a grid or a list. newView inflates the layout
 * whose resource id the parent adapter view holds as its tag, and hands each view the event
 * adapter, download provider and cover cache. bindView maps the row to a Book, picks its cover,
 * and sets edit mode and selection from the control panel and the selected set. Edit mode and
 * selection are read only at bind time, so a change shows once the rows are bound again.
 */
package com.belvoro.capitallib.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.elnoren.download.BookDownloadBridgeProvider;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.dao.SqliteShelfDao;
import com.elnoren.other.document.Book;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belvoro.capitallib.bookshelf.BookOperation.BookViewEventAdapter;

import java.util.Set;

/**
 * The shelf rows (SqliteShelfDao.BOOK_INFO_COLS) as book views. The item layout is the one the
 * adapter view carries as its tag (book for the grid, book1 for the list).
 */
public class BookAdapter extends CursorAdapter {
	private final LayoutInflater inflater;
	private final BookViewEventAdapter eventAdapter;
	private final CoverBitmapCache coverCache;
	private final Bitmap defaultCover;
	private final BookDownloadBridgeProvider downloadProvider;
	private Set<Book> selectedBooks;
	private BookShelf.BookControlPanel bookControlPanel;

	@Inject
	public BookAdapter(Context context, BookViewEventAdapter eventAdapter, CoverBitmapCache coverCache,
			@Named("defaultCover") Bitmap defaultCover, BookDownloadBridgeProvider downloadProvider) {
		// Starts with no cursor; rows appear once one is given. The flag makes the adapter reload
		// when the cursor's data changes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.inflater = LayoutInflater.from(context);
		this.eventAdapter = eventAdapter;
		this.coverCache = coverCache;
		this.defaultCover = defaultCover;
		this.downloadProvider = downloadProvider;
	}

	/**
	 * The books that views bound from now on show selected in edit mode; null selects none.
	 */
	public void setSelectedBooks(Set<Book> selectedBooks) {
		this.selectedBooks = selectedBooks;
	}

	public void setBookControlPanel(BookShelf.BookControlPanel bookControlPanel) {
		this.bookControlPanel = bookControlPanel;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		BookView view = (BookView) inflater.inflate((Integer) parent.getTag(), parent, false);
		view.init(eventAdapter, downloadProvider, coverCache);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Book book = SqliteShelfDao.BOOK_INFO_MAPPER.mapRow(cursor);
		// A book with no cached or creatable cover gets the injected default bitmap.
		Bitmap cover = coverCache.createIfNotExist(book.ssid);
		BookView bookView = (BookView) view;
		bookView.setBook(book, cover != null ? cover : defaultCover);
		// Without a control panel the shelf is never in edit mode, and selection is shown only in
		// edit mode.
		boolean editing = bookControlPanel != null && bookControlPanel.isInEditMode();
		bookView.setInEditMode(editing);
		bookView.setSelected(editing && isSelected(book));
	}

	/**
	 * Matches by ssid rather than by object identity, so Book objects mapped from a later cursor
	 * read still count as selected.
	 */
	private boolean isSelected(Book book) {
		if (selectedBooks != null) {
			for (Book b : selectedBooks) {
				if (b.ssid == book.ssid)
					return true;
			}
		}
		return false;
	}
}
