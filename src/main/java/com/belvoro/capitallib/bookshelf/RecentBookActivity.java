/*
 * Shows the recently read books from the recent-books content URI, each with its cover, title,
 * author and pages read. The cursor opened in onCreate backs both the adapter and the click
 * handler. It is requeried on each resume and closed on destroy. A click turns the row into a Book
 * and chooses the intent by fromType: 1 goes through the path request activity, 2 goes straight to
 * the reader action, and any other value uses the shelf's open intent.
 */
package com.belvoro.capitallib.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.core.DefaultActivity;
import com.elnoren.other.CoverBitmapCache;
import com.elnoren.other.document.Book;
import com.elnoren.other.util.ConstantModule;
import com.elnoren.pathserver.PathRequestActivity;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.bookshelf.dao.RecentProviderModel;
import com.belvoro.capitallib.bookshelf.util.UtilBookshelf;
import com.belvoro.capitallib.ui.IHostActivity;

/**
 * The books read lately, the latest first, with how far each was read. A click opens the book
 * the way it was read: from the shelf, from a file, or online through the path server.
 */
public class RecentBookActivity extends DefaultActivity {
	@Inject
	private CoverBitmapCache coverCache;
	@Inject
	@Named("defaultCover")
	private Bitmap defaultCover;
	@Inject
	@Named("uniqueId")
	private String uniqueId;
	/**
	 * Shared by the adapter and the click handler; valid from onCreate until onDestroy.
	 */
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_read);
		view(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cursor = getContentResolver().query(RecentProviderModel.RECENT_BOOKS_URI, null, null, null, null);
		ListView list = view(R.id.lvNewReadBook);
		list.setAdapter(new RecentAdapter(this, cursor));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list has no header, so the position is the cursor row.
				cursor.moveToPosition(position);
				open(toBook(cursor));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the rows each time the screen comes back to the front.
		cursor.requery();
	}

	@Override
	protected void onDestroy() {
		cursor.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When hosted inside another activity, back goes to the host instead of finishing this
		// one.
		if (getParent() != null)
			((IHostActivity) getParent()).back();
		else
			super.onBackPressed();
	}

	/**
	 * Reads columns by name from the provider's cursor; _id holds the ssid.
	 */
	private static Book toBook(Cursor c) {
		Book b = new Book();
		b.ssid = c.getInt(c.getColumnIndex("_id"));
		b.bookType = c.getInt(c.getColumnIndex("bookType"));
		b.bookPath = c.getString(c.getColumnIndex("bookPath"));
		b.title = c.getString(c.getColumnIndex("title"));
		b.author = c.getString(c.getColumnIndex("author"));
		b.pageNum = c.getInt(c.getColumnIndex("pageNum"));
		b.pageNo = c.getInt(c.getColumnIndex("pageNo"));
		b.fromType = c.getInt(c.getColumnIndex("fromType"));
		b.extInfo = c.getString(c.getColumnIndex("extInfo"));
		return b;
	}

	private void open(Book book) {
		Intent intent;
		if (book.fromType == 1) {
			intent = new Intent(this, PathRequestActivity.class);
			// For fromType 1, extInfo is passed as the book protocol, together with the reader
			// action and the injected unique id.
			intent.putExtra("bookProtocal", book.extInfo);
			intent.putExtra("readerAction", ConstantModule.ReaderExAction);
			intent.putExtra("uniqueId", uniqueId);
		} else if (book.fromType == 2) {
			intent = new Intent(ConstantModule.ReaderExAction);
			intent.setPackage(getPackageName());
			intent.putExtra("ssid", book.ssid);
			intent.putExtra("fromType", 2);
			intent.putExtra("extInfo", book.extInfo);
		} else {
			intent = UtilBookshelf.getOpenIntent(this, book);
		}
		// Only the shelf branch can yield null, and that is reported as a missing file.
		if (intent == null)
			Toast.makeText(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
		else
			startActivity(intent);
	}

	private class RecentAdapter extends CursorAdapter {
		RecentAdapter(Context context, Cursor c) {
			// The flag reloads the rows when the provider notifies a change on the URI.
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.new_readbooks, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Book b = toBook(cursor);
			Bitmap cover = coverCache.createIfNotExist(b.ssid);
			((ImageView) view.findViewById(R.id.iv_NewRead_BookCover)).setImageBitmap(cover != null ? cover : defaultCover);
			((TextView) view.findViewById(R.id.tv_NewRead_BookName)).setText(b.title);
			((TextView) view.findViewById(R.id.tv_NewRead_BookAuthor)).setText(b.author);
			((TextView) view.findViewById(R.id.tv_NewRead_HaveRead)).setText(getString(R.string.read_pages, b.pageNo, b.pageNum));
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.pb_NewRead_ProgressBar);
			// The max is at least 1, so a book with pageNum 0 still gets a valid bar. pageNo 3 of
			// 120 fills about 2.5%.
			bar.setMax(Math.max(b.pageNum, 1));
			bar.setProgress(b.pageNo);
		}
	}
}
