/*
 * Shows the note list popup, which switches between the pages that carry notes and the users who
 * share notes. Each page row comes from whichever note parser the book type picks. Clicks become
 * messages to the note handler or to the action listener. The popup itself tracks only three
 * things: whose notes are listed (mOtherUser, null for one's own), whether notes are on show, and
 * the book type. Parsers, book type and users are set through setters before showNoteList, which
 * shows the page list, rebuilds it and drops the popup below the anchor.
 */
package com.elnoren.reader.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnoren.reader.ReaderViewActionListener;
import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParserPdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The note list (book_note_list_popup): the pages with notes, mine or a sharing user's. It talks to
 * the reader through the note handler: what 0 share my notes (arg1 1) or not (0), 1 go to a page
 * (arg1 page type, arg2 page number), 2 show the shared notes of the user in obj, 3 back to my
 * notes, 4 fetch the shared notes of the user in obj again; and through the action listener, what
 * 1 (arg1 1 show notes, 0 hide them).
 */
public class NoteListPopupWindow extends PopupWindow {

	/**
	 * Size handed to the parser's getNoteList on every refresh of the page list.
	 */
	private static final Point THUMB_SIZE = new Point(60, 80);

	private final Context mContext;
	private final Handler mNoteHandler;
	private NoteXmlParser mNoteXmlParser;
	private NoteXmlParserPdf mPdfNoteXmlParser;
	private PdfNoteView mPdfNoteView;
	private ReaderViewActionListener mActionListener;
	private int mBookType;
	/**
	 * Starts true, so the first press of the view/hide button sends arg1 0 (hide) and relabels the
	 * button to view.
	 */
	private boolean mViewNote = true;
	private String mUserName;
	/**
	 * Null while one's own notes are listed; it also decides the title and whether delete-all can
	 * show.
	 */
	private String mOtherUser;

	private final List<Map<String, Object>> mNoteList = new ArrayList<Map<String, Object>>();
	private final List<String> mUsers = new ArrayList<String>();
	private final BookNoteAdapter mNoteAdapter;
	private final ArrayAdapter<String> mUserAdapter;
	private final TextView mTitle;
	private final ListView mListView;
	private final ListView mUserView;
	private final CheckBox mShareBox;
	private final TextView mShareText;
	private final Button mViewHideBtn;
	private final Button mDeleteAllBtn;

	public NoteListPopupWindow(Context context, Handler noteHandler, NoteXmlParser noteXmlParser) {
		// A focusable popup that spans the full width and is as tall as its content; with the
		// background set just below, setOutsideTouchable lets a touch outside dismiss it.
		super(LayoutInflater.from(context).inflate(R.layout.book_note_list_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mContext = context;
		mNoteHandler = noteHandler;
		mNoteXmlParser = noteXmlParser;
		setBackgroundDrawable(new ColorDrawable(0xfff0f0f0));
		setOutsideTouchable(true);

		View v = getContentView();
		mTitle = (TextView) v.findViewById(R.id.note_list_tv_title);
		mListView = (ListView) v.findViewById(R.id.note_list_lv_list);
		mUserView = (ListView) v.findViewById(R.id.note_list_lv_users);
		mShareBox = (CheckBox) v.findViewById(R.id.cbShareMyNote);
		mShareText = (TextView) v.findViewById(R.id.tvShareMyNote);
		mViewHideBtn = (Button) v.findViewById(R.id.btn_view_hide_note);
		mDeleteAllBtn = (Button) v.findViewById(R.id.btn_delete_all_note);

		mNoteAdapter = new BookNoteAdapter(context, mNoteList);
		mListView.setAdapter(mNoteAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> page = mNoteList.get(position);
				// pageType is stored as an Integer but pageNum as a String, so a row whose pageNum
				// is not a number throws NumberFormatException here.
				send(1, (Integer) page.get("pageType"), Integer.parseInt((String) page.get("pageNum")), null);
				dismiss();
			}
		});
		mUserAdapter = new ArrayAdapter<String>(context, R.layout.note_user_list_item, R.id.tvNoteUsers, mUsers);
		mUserView.setAdapter(mUserAdapter);
		mUserView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mOtherUser = mUsers.get(position);
				// Choosing a user switches back to the page list, titled with that user's name,
				// and asks the reader for that user's shared notes (what 2); the list itself is
				// not rebuilt here.
				showList(true);
				send(2, 0, 0, mOtherUser);
			}
		});

		v.findViewById(R.id.btnMyNote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cleared before showList so the title reads as one's own notes.
				mOtherUser = null;
				showList(true);
				send(3, 0, 0, null);
			}
		});
		v.findViewById(R.id.btnOthersNote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showList(false);
			}
		});
		v.findViewById(R.id.btn_note_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A refetch is asked for only while a sharing user's notes are listed; the local
				// list is rebuilt either way.
				if (mOtherUser != null) {
					send(4, 0, 0, mOtherUser);
				}
				refreshNoteList();
			}
		});
		mShareBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// This also fires when setNoteShared changes the box from code, since setChecked
				// calls the listener on a change of state.
				send(0, isChecked ? 1 : 0, 0, null);
			}
		});
		mViewHideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mViewNote = !mViewNote;
				mViewHideBtn.setText(mViewNote ? R.string.hide_note : R.string.view_note);
				if (mActionListener != null) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = mViewNote ? 1 : 0;
					mActionListener.onNotifyMessage(msg);
				}
			}
		});
		mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new AlertDialog.Builder(mContext).setMessage(R.string.note_sure_to_delete_all)
						.setPositiveButton(R.string.note_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes through the parser of the current book type; with no
								// parser, the list is only rebuilt.
								NoteXmlParser parser = parser();
								if (parser != null) {
									parser.removeAll();
								}
								refreshNoteList();
							}
						}).setNegativeButton(R.string.note_cancle, null).show();
			}
		});
	}

	private void send(int what, int arg1, int arg2, Object obj) {
		// The message is queued on the handler's looper, so the reader handles it after the
		// current click handler returns.
		mNoteHandler.sendMessage(mNoteHandler.obtainMessage(what, arg1, arg2, obj));
	}

	private boolean isPdf() {
		// Book types 51, 2 and 100 go through the PDF parser and PdfNoteView; every other type
		// uses mNoteXmlParser.
		return mBookType == 51 || mBookType == 2 || mBookType == 100;
	}

	private NoteXmlParser parser() {
		// For this conditional to compile, NoteXmlParserPdf must be a subtype of NoteXmlParser.
		return isPdf() ? mPdfNoteXmlParser : mNoteXmlParser;
	}

	private void showList(boolean notes) {
		// Exactly one of the two lists is visible at a time: true shows the pages, false the
		// users.
		mListView.setVisibility(notes ? View.VISIBLE : View.GONE);
		mUserView.setVisibility(notes ? View.GONE : View.VISIBLE);
		// With a user chosen, the title is the user's name, a space, then the shared-note string.
		mTitle.setText(mOtherUser == null ? mContext.getString(R.string.note_my_note)
				: mOtherUser + " " + mContext.getString(R.string.note_others_shared_note));
	}

	public void setmNoteXmlParser(NoteXmlParser parser) {
		mNoteXmlParser = parser;
	}

	public void setPdfNoteXmlParser(NoteXmlParserPdf parser) {
		mPdfNoteXmlParser = parser;
	}

	public void setPdfNoteView(PdfNoteView pdfNoteView) {
		mPdfNoteView = pdfNoteView;
	}

	public void setNoteShared(boolean shared) {
		mShareBox.setChecked(shared);
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	/** Whether there are notes of one's own; the delete-all button shows only then. */
	public void setHasOldNote(boolean hasOldNote) {
		mDeleteAllBtn.setVisibility(hasOldNote ? View.VISIBLE : View.GONE);
	}

	public void setReaderViewActionListener(ReaderViewActionListener listener) {
		mActionListener = listener;
	}

	/** The signed-in user, left out of the list of users who share notes. */
	public void setUserName(String userName) {
		mUserName = userName;
		// Drops the name if an earlier setUserList already added it; setUserList leaves it out
		// from then on.
		mUsers.remove(userName);
		mUserAdapter.notifyDataSetChanged();
	}

	public void showShareMyNoteButton(int visibility) {
		mShareBox.setVisibility(visibility);
		mShareText.setVisibility(visibility);
	}

	/** The users who share notes on this book, separated by commas, semicolons or spaces. */
	public void setUserList(String userList) {
		mUsers.clear();
		// For example, "a, b;;a c" splits into a, b, a, c, and the second a is skipped as a
		// duplicate, leaving a, b, c. A leading separator yields an empty first piece, which the
		// length check drops.
		for (String name : userList.split("[,;\\s]+")) {
			if (name.length() > 0 && !name.equals(mUserName) && !mUsers.contains(name)) {
				mUsers.add(name);
			}
		}
		mUserAdapter.notifyDataSetChanged();
	}

	public void refreshNoteList() {
		// The adapter holds mNoteList itself, so clearing it, refilling it and notifying the
		// adapter is enough to redraw.
		mNoteList.clear();
		NoteXmlParser parser = parser();
		if (parser != null) {
			parser.getNoteList(mNoteList, THUMB_SIZE);
		}
		mNoteAdapter.notifyDataSetChanged();
		// Only one's own notes can be deleted.
		setHasOldNote(mOtherUser == null && !mNoteList.isEmpty());
		// In PDF books the note view's screen is updated after every rebuild as well.
		if (isPdf() && mPdfNoteView != null) {
			mPdfNoteView.updateScreen();
		}
	}

	public void showNoteList(View anchor) {
		// Always opens on the page list; mOtherUser is kept, so the title and pages are those of
		// the last user chosen.
		showList(true);
		refreshNoteList();
		showAsDropDown(anchor);
	}
}
