package com.belvoro.capitallib.bookshelf.util;

import android.content.Context;
import android.content.Intent;

import com.elnoren.other.document.Book;
import com.elnoren.util.Util;

import java.io.File;

/**
 * The shelf's helpers: where a book's file lies and the reader intent that opens it (both
 * com.elnoren.util.Util's), and the search keyword cleaned for LIKE.
 */
public class UtilBookshelf {

	/** The reader's intent for the book, or null when its file is missing (Util's). */
	public static Intent getOpenIntent(Context context, Book book) {
		return Util.getOpenIntent(context, book);
	}

	/** Where the book's file lies (Util's). */
	public static File getBookFile(Book book) {
		return Util.getBookFile(book);
	}

	/**
	 * The keyword without the characters that LIKE or a quote would read as syntax (% _ ' \),
	 * trimmed.
	 */
	public static String safeSqlLike(String kw) {
		return kw == null ? null : kw.replaceAll("[%_'\\\\]", "").trim();
	}
}
