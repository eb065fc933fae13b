package com.belvoro.capitallib.bookshelf.util;

import android.content.Context;
import android.content.Intent;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;

import java.io.File;

/**
 * Where a shelf book's file lies, and the reader intent that opens it.
 */
public class UtilBookshelf {

	/**
	 * The reader intent for the book (ssid, fromType 0, bookInfo), or null when its file is not
	 * there.
	 */
	public static Intent getOpenIntent(Context context, Book book) {
		if (book == null || !getBookFile(book).exists())
			return null;
		Intent intent = new Intent(ConstantModule.ReaderExAction);
		intent.setPackage(context.getPackageName());
		intent.putExtra("ssid", book.ssid);
		intent.putExtra("fromType", 0);
		intent.putExtra("bookInfo", book);
		return intent;
	}

	/**
	 * The book's own path if it has one, else homeFolder/&lt;ssid&gt;/&lt;ssid&gt;.&lt;type&gt; (a
	 * pdg book is the folder homeFolder/&lt;ssid&gt;).
	 */
	public static File getBookFile(Book book) {
		if (book.bookPath != null && book.bookPath.length() > 0)
			return new File(book.bookPath);
		File dir = new File(ConstantModule.homeFolder, String.valueOf(book.ssid));
		String ext;
		switch (book.bookType) {
		case 1:
		case 4:
			ext = "epub";
			break;
		case 2:
			ext = "pdf";
			break;
		case 3:
			return dir;
		case 5:
			ext = "pdzx";
			break;
		default:
			ext = "pdz";
		}
		return new File(dir, book.ssid + "." + ext);
	}

	/**
	 * The keyword without the characters that LIKE or a quote would read as syntax (% _ ' \),
	 * trimmed.
	 */
	public static String safeSqlLike(String kw) {
		return kw == null ? null : kw.replaceAll("[%_'\\\\]", "").trim();
	}
}
