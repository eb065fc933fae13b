/*
 * Lays the note menus and the link editor over the page. The two menus are inflated once, kept
 * hidden, and shown one at a time by place(), which clamps each menu inside this frame. Their
 * buttons act on mSelectedNote, which is shared by both menus. Hand-note actions go through
 * mNoteView, which NoteView.setNotePopViewContainer assigns, and PDF-note actions go through the
 * mPdfNoteView last passed to showPdfNoteMenu. setPageInfo must run before editLink or gotoLink
 * can find any page range, because pageRange reads mPageInfo and mStartPage.
 */
package com.elnoren.reader.note;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParser.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lies over the page and holds the pop views of notes: the menu of a selected hand note
 * (book_note_menu_popup_a: its text, its link, delete), the menu of a PDF note
 * (book_note_menu_popup_pdf: its text, colour, delete) and the link editor
 * (book_note_edit_link). Touches elsewhere go through to the views below.
 */
public class NotePopViewContainer extends FrameLayout {

	/** The note colours, as the note toolbar offers them. */
	private static final int[] COLORS = { 0x80ff0000, 0x80ffff00, 0x800000ff, 0x8035ff43, 0x80000000 };

	NoteView mNoteView;
	private HashMap<Integer, Integer> mPageInfo;
	private int mStartPage = 1;
	private Note mSelectedNote;
	/**
	 * This is null until showPdfNoteMenu first runs, so the PDF buttons check it before use.
	 */
	private PdfNoteView mPdfNoteView;
	private final View mMenu;
	private final View mPdfMenu;

	public NotePopViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as root with attachToRoot false gives the menus FrameLayout.LayoutParams,
		// which place() casts so it can set their margins.
		mMenu = inflater.inflate(R.layout.book_note_menu_popup_a, this, false);
		mPdfMenu = inflater.inflate(R.layout.book_note_menu_popup_pdf, this, false);
		addView(mMenu);
		addView(mPdfMenu);
		mMenu.setVisibility(View.GONE);
		mPdfMenu.setVisibility(View.GONE);

		mMenu.findViewById(R.id.ibtn_text_note).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				// This hides both menus but leaves mSelectedNote set.
				showNoteMenuPopup(0, 0, false);
				if (n != null && mNoteView != null && mNoteView.mTagEditor != null) {
					// isNew is false, so emptying the text of an existing tag keeps the note.
					mNoteView.mTagEditor.editTag(n, false);
				}
			}
		});
		mMenu.findViewById(R.id.ibtn_edit_note).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				showNoteMenuPopup(0, 0, false);
				if (n != null && mNoteView != null) {
					// isNew is false, so cancelling the editor leaves an existing link note in
					// place.
					editLink(n, false, mNoteView.getNoteContainer().mXmlParser);
				}
			}
		});
		mMenu.findViewById(R.id.ibtn_del_note).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				showNoteMenuPopup(0, 0, false);
				if (n != null && mNoteView != null) {
					mNoteView.getNoteContainer().mXmlParser.removeNote(n);
				}
			}
		});
		mPdfMenu.findViewById(R.id.btn_view_note_text).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				showNoteMenuPopup(0, 0, false);
				if (n != null && mPdfNoteView != null) {
					mPdfNoteView.editText(n);
				}
			}
		});
		// Unlike the other buttons, this one leaves the menu open, so repeated taps step through
		// the colours.
		mPdfMenu.findViewById(R.id.btn_color).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				if (n != null && mPdfNoteView != null) {
					int i = 0;
					// The colour advances to the next table entry, wrapping around. For example,
					// 0x80000000 at index 4 becomes index 0. A colour not in the table stops the
					// loop at i = 5, so it becomes COLORS[1].
					while (i < COLORS.length && COLORS[i] != n.color) {
						i++;
					}
					n.color = COLORS[(i + 1) % COLORS.length];
					mPdfNoteView.mNoteXmlParser.update(n);
				}
			}
		});
		mPdfMenu.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Note n = mSelectedNote;
				showNoteMenuPopup(0, 0, false);
				if (n != null && mPdfNoteView != null) {
					mPdfNoteView.mNoteXmlParser.removeNote(n);
				}
			}
		});
	}

	/** Page counts by page type (1..9); body pages (6) start at startPage. */
	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage) {
		mPageInfo = pageInfo;
		mStartPage = startPage;
	}

	/**
	 * Clearing the selection also hides the menus, so no menu is left acting on a note that is
	 * gone.
	 */
	public void setmSelectedNote(Note note) {
		mSelectedNote = note;
		if (note == null) {
			showNoteMenuPopup(0, 0, false);
		}
	}

	/** Shows the selected hand note's menu at (x, y), or hides the note menus when show is false. */
	public void showNoteMenuPopup(int x, int y, boolean show) {
		// The PDF menu is hidden first in every case, so the two menus never show together.
		mPdfMenu.setVisibility(View.GONE);
		if (!show || mSelectedNote == null) {
			mMenu.setVisibility(View.GONE);
			return;
		}
		// Only text tags (style 2) get the text button, and only link notes (style 6) get the link
		// button; delete is always shown.
		mMenu.findViewById(R.id.ibtn_text_note).setVisibility(mSelectedNote.style == 2 ? View.VISIBLE : View.GONE);
		mMenu.findViewById(R.id.ibtn_edit_note).setVisibility(mSelectedNote.style == 6 ? View.VISIBLE : View.GONE);
		place(mMenu, x, y);
	}

	/** Shows the menu of a PDF note at (x, y). */
	void showPdfNoteMenu(Note note, int x, int y, PdfNoteView pdfNoteView) {
		mMenu.setVisibility(View.GONE);
		mSelectedNote = note;
		mPdfNoteView = pdfNoteView;
		place(mPdfMenu, x, y);
	}

	private void place(View menu, int x, int y) {
		// An UNSPECIFIED measure gives the menu's natural size, which the clamping below needs.
		menu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		LayoutParams lp = (LayoutParams) menu.getLayoutParams();
		// For a 1000-wide frame, a 300-wide menu and x = 900, min gives 700. If the menu is wider
		// than the frame, or the frame is not yet laid out, max pins the menu to 0.
		lp.leftMargin = Math.max(0, Math.min(x, getWidth() - menu.getMeasuredWidth()));
		lp.topMargin = Math.max(0, Math.min(y, getHeight() - menu.getMeasuredHeight()));
		menu.setLayoutParams(lp);
		menu.setVisibility(View.VISIBLE);
	}

	/**
	 * The first and last page number of a page type; {1, 0} when the book has none. Each entry
	 * is the type's last page number: the body (6) runs from startPage to it, the others from 1.
	 */
	static int[] pageRange(HashMap<Integer, Integer> pageInfo, int startPage, int pageType) {
		// A null map, a missing type or a negative count all give 0. The result is then empty
		// whenever first > last, for example {5, 3} when the body starts at page 5 but has only 3
		// pages.
		Integer count = pageInfo == null ? null : pageInfo.get(pageType);
		int first = pageType == 6 ? startPage : 1;
		int n = count == null ? 0 : Math.max(0, count);
		return new int[] { first, n };
	}

	/**
	 * Edits where a link note leads: a page of this book (page type and number) or a web page.
	 * A new link that is cancelled is removed again.
	 */
	void editLink(final Note note, final boolean isNew, final NoteXmlParser parser) {
		final Context ctx = getContext();
		final View view = LayoutInflater.from(ctx).inflate(R.layout.book_note_edit_link, null);
		final View inner = view.findViewById(R.id.llInnerLink);
		final View http = view.findViewById(R.id.llHttpLink);
		final TextView pageType = (TextView) view.findViewById(R.id.etPageType);
		final EditText pageNo = (EditText) view.findViewById(R.id.etPageNo);
		final TextView range = (TextView) view.findViewById(R.id.page_range);
		final EditText url = (EditText) view.findViewById(R.id.etHttpLink);
		// typeNames is indexed by type number (1..9), so the page_type array needs an entry at
		// each of those indexes.
		final String[] typeNames = getResources().getStringArray(R.array.page_type);
		final List<Integer> types = new ArrayList<Integer>();
		// Only types whose range is not empty are offered in the type picker.
		for (int t = 1; t <= 9; t++) {
			int[] r = pageRange(mPageInfo, mStartPage, t);
			if (r[1] >= r[0]) {
				types.add(t);
			}
		}
		// These are one-element arrays so the listeners below can change them. state[0] is 1 for a
		// page of this book and 0 for a web page; the web pane opens only for an existing web
		// link. state[1] falls back to the body (6) when it has pages or when no type has any;
		// otherwise it takes the first type that has pages.
		final int[] state = { note.linkType == 0 && note.text.length() > 0 ? 0 : 1,
				note.linkType > 0 ? note.linkType : (types.contains(6) || types.isEmpty() ? 6 : types.get(0)) };
		// show redraws the chosen pane, the type name and the range, for example "1-120".
		final Runnable show = new Runnable() {
			public void run() {
				inner.setVisibility(state[0] == 1 ? View.VISIBLE : View.GONE);
				http.setVisibility(state[0] == 0 ? View.VISIBLE : View.GONE);
				pageType.setText(typeNames[state[1]]);
				int[] r = pageRange(mPageInfo, mStartPage, state[1]);
				range.setText(r[0] + "-" + r[1]);
			}
		};
		if (note.linkType > 0) {
			pageNo.setText(String.valueOf(note.linkNo));
		} else {
			url.setText(note.text);
		}
		show.run();
		view.findViewById(R.id.btnInnerLink).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				state[0] = 1;
				show.run();
			}
		});
		view.findViewById(R.id.btnHttpLink).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				state[0] = 0;
				show.run();
			}
		});
		pageType.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The list holds only the types that have pages, so which maps back through types.
				String[] names = new String[types.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = typeNames[types.get(i)];
				}
				new AlertDialog.Builder(ctx).setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						state[1] = types.get(which);
						show.run();
					}
				}).show();
			}
		});

		final Dialog dialog = new Dialog(ctx);
		dialog.setTitle(R.string.note_edit_hyperlink);
		dialog.setContentView(view);
		// This flag lets the dismiss listener tell OK apart from cancel, back or an outside tap.
		final boolean[] done = { false };
		((Button) view.findViewById(R.id.btnNoteLinkEditOK)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int error = 0;
				int no = 0;
				String target = url.getText().toString().trim();
				if (state[0] == 1) {
					String s = pageNo.getText().toString().trim();
					int[] r = pageRange(mPageInfo, mStartPage, state[1]);
					if (s.length() == 0) {
						error = R.string.note_pageno_not_null;
					} else if (!s.matches("[0-9]{1,9}") || (no = Integer.parseInt(s)) <= 0) {
						error = R.string.note_pageno_positive_integer;
					} else if (no < r[0] || no > r[1]) {
						error = R.string.note_pageno_range_error;
					}
				} else if (target.length() == 0) {
					error = R.string.note_url_not_null;
				} else if (!Patterns.WEB_URL.matcher(target).matches()) {
					error = R.string.note_url_format_error;
				}
				if (error != 0) {
					Toast.makeText(ctx, error, Toast.LENGTH_SHORT).show();
					return;
				}
				// A page link stores the type and number and clears the text. A web link stores
				// type 0 and the URL.
				note.linkType = state[0] == 1 ? state[1] : 0;
				note.linkNo = state[0] == 1 ? no : 0;
				note.text = state[0] == 1 ? "" : (target.contains("://") ? target : "http://" + target);
				// This is set before dismiss so the dismiss listener keeps the new note.
				done[0] = true;
				parser.update(note);
				dialog.dismiss();
			}
		});
		((Button) view.findViewById(R.id.btnNoteLinkEditCancle)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Removing a new note is left to the dismiss listener, which also covers back and
				// outside taps.
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// A new link not confirmed by OK is removed; an existing one is left unchanged.
				if (!done[0] && isNew) {
					parser.removeNote(note);
				}
			}
		});
		dialog.show();
	}
}
