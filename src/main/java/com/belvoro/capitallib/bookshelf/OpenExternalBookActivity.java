/*
 * Lists one folder of external storage at a time, starting at the storage root, with directories
 * first and then book files by name. Tapping a directory moves into it; tapping a file sends a
 * view intent for it to this app only. Back climbs one level while the current folder lies below
 * the root, and leaves the screen otherwise.
 */
package com.belvoro.capitallib.bookshelf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.core.DefaultActivity;
import com.belvoro.capitallib.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the external storage for book files (pdz, pdf, epub, txt) and opens one in the reader.
 */
public class OpenExternalBookActivity extends DefaultActivity {
	private static final FileFilter BOOKS = new FileFilter() {
		public boolean accept(File f) {
			String n = f.getName().toLowerCase();
			// Hidden entries are left out. Non-hidden directories always pass so the user can
			// browse into them.
			return !f.isHidden() && (f.isDirectory() || n.endsWith(".pdz") || n.endsWith(".pdf")
					|| n.endsWith(".epub") || n.endsWith(".txt"));
		}
	};
	private File folder;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_external_book);
		list = view(R.id.lv_open_external_book_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File f = (File) parent.getItemAtPosition(position);
				if (f.isDirectory()) {
					show(f);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
					// Limits the intent to this app's own activities.
					intent.setPackage(getPackageName());
					startActivity(intent);
				}
			}
		});
		view(R.id.btn_open_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		show(Environment.getExternalStorageDirectory());
	}

	@Override
	public void onBackPressed() {
		File up = folder.getParentFile();
		// With root /mnt/sdcard, the folder /mnt/sdcard/books goes up to the root. The root itself
		// fails the check, so back finishes the screen.
		if (up != null && folder.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/"))
			show(up);
		else
			super.onBackPressed();
	}

	private void show(File dir) {
		folder = dir;
		((TextView) view(R.id.tv_open_path)).setText(dir.getPath());
		File[] files = dir.listFiles(BOOKS);
		// listFiles returns null for a folder it cannot read; the list then shows empty.
		if (files == null)
			files = new File[0];
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
						: a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Layout id 0 is never used, because getView inflates its own row.
		list.setAdapter(new ArrayAdapter<File>(this, 0, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(getContext())
						.inflate(R.layout.open_external_file_list_item, parent, false);
				// Directories show no size; files show whole kilobytes, so 1536 bytes reads as 1
				// KB.
				File f = getItem(position);
				((TextView) row.findViewById(R.id.tv_open_external_file_name)).setText(f.getName());
				((TextView) row.findViewById(R.id.tv_open_external_file_info)).setText(f.isDirectory()
						? "" : f.length() / 1024 + " KB");
				return row;
			}
		});
	}
}
