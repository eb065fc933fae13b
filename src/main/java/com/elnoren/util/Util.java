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

	/**
	 * The book's own path if it has one, else homeFolder/&lt;ssid&gt;/&lt;ssid&gt;.&lt;type&gt;, where
	 * the downloader puts it (a pdg book is the folder homeFolder/&lt;ssid&gt;).
	 */
	public static File getBookFile(Book book) {
		if (book.bookPath != null && book.bookPath.length() > 0)
			return new File(book.bookPath);
		File dir = new File(ConstantModule.homeFolder, String.valueOf(book.ssid));
		String ext;
		switch (book.bookType) {
		case 1:
			ext = "epub";
			break;
		case 4:
			ext = "txt";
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
	 * The intent that opens a shelf book in the reader (its action, fromType 0, by ssid), or null
	 * when the book's file is missing.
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
