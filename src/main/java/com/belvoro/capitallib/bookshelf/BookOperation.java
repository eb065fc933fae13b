package com.belvoro.capitallib.bookshelf;

import android.view.ContextMenu.ContextMenuInfo;

/**
 * The menu info of a book's context menu: the book view the menu was raised on. Each do* names
 * the action chosen and gives the book's ssid.
 */
public class BookOperation implements ContextMenuInfo {

	/**
	 * What the shelf does for a book view's actions.
	 */
	public interface BookViewEventAdapter {
		void onReadBook(int book_id, BookView view);

		void onReusmeDL(int book_id, BookView view);

		void onDeleteBook(int book_id, BookView view);

		void onCancelDL(int book_id, BookView view);

		void onMoveBook(int book_id, BookView view);

		void onShowDetail(int book_id, BookView view);

		void addWindowListener(WindowListener l);

		void removeWindowListener(WindowListener l);
	}

	/**
	 * Told when the shelf's window is shown and hidden.
	 */
	public interface WindowListener {
		void onWindowShow();

		void onWindowHidden();
	}

	private final BookView view;

	public BookOperation(BookView view) {
		this.view = view;
	}

	public BookView getOnEventView() {
		return view;
	}

	public int doRead() {
		return view.getBook().ssid;
	}

	public int doDelete() {
		return view.getBook().ssid;
	}

	public int doResumeDL() {
		return view.getBook().ssid;
	}

	public int doMoveBook() {
		return view.getBook().ssid;
	}

	public int doShowDetail() {
		return view.getBook().ssid;
	}
}
