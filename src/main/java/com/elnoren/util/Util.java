package com.elnoren.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;

import java.io.File;

/**
 * The reader's helpers; the view lookups (v) are com.elnoren.core.util.Util's.
 */
public class Util extends com.elnoren.core.util.Util {

	/** File name endings by Book.bookType: 0 pdz, 1 epub, 2 pdf, 3 pdg folder, 4 txt, 5 pdzx. */
	private static final String[] BOOK_FILE_ENDINGS = { ".pdz", ".epub", ".pdf", "", ".txt", ".pdzx" };

	/**
	 * The book's file (a folder for PDG books): its stored path, or, when it has none,
	 * homeFolder/&lt;ssid&gt;&lt;ending of its type&gt;.
	 */
	public static File getBookFile(Book book) {
		if (book.bookPath != null && book.bookPath.length() > 0) {
			return new File(book.bookPath);
		}
		String ending = "";
		if (book.bookType >= 0 && book.bookType < BOOK_FILE_ENDINGS.length) {
			ending = BOOK_FILE_ENDINGS[book.bookType];
		}
		return new File(ConstantModule.homeFolder, book.ssid + ending);
	}

	/**
	 * The intent that opens a shelf book in the reader (its action, fromType 0, by ssid), or null
	 * for a book type the reader does not open.
	 */
	public static Intent getOpenIntent(Context context, Book book) {
		if (book.bookType < 0 || book.bookType >= BOOK_FILE_ENDINGS.length) {
			return null;
		}
		Intent intent = new Intent(ConstantModule.ReaderExAction);
		intent.setPackage(context.getPackageName());
		intent.putExtra("ssid", book.ssid);
		intent.putExtra("fromType", 0);
		intent.putExtra("bookInfo", book);
		return intent;
	}

	/** Darkens the drawable in place (a pressed look) and returns it. */
	public static Drawable getDarkerDrawable(Drawable d) {
		if (d != null) {
			d.setColorFilter(new PorterDuffColorFilter(0xFFA0A0A0, PorterDuff.Mode.MULTIPLY));
		}
		return d;
	}

	/** Undoes getDarkerDrawable and returns the drawable. */
	public static Drawable getNormalDrawable(Drawable d) {
		if (d != null) {
			d.clearColorFilter();
		}
		return d;
	}
}
