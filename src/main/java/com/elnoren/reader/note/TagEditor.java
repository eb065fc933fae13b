package com.elnoren.reader.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParser.Note;

/**
 * Shows and edits the text of a tag note (layout tagedt). The text can be changed only while
 * mTagText is enabled (in note mode); otherwise a tap closes it. The text is kept when the editor
 * closes; a new tag left empty is removed again.
 */
public class TagEditor extends LinearLayout {

	public EditText mTagText;
	public NoteContainer mNoteContainer;
	protected NotePopViewContainer mNotePopViewContainer;
	protected NoteView mNoteView;
	private Note mNote;
	private boolean mNew;

	public TagEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.tagedt, this);
		mTagText = (EditText) findViewById(R.id.mTagText);
		mTagText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					setVisibility(View.GONE);
					return true;
				}
				return false;
			}
		});
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!mTagText.isEnabled()) {
					setVisibility(View.GONE);
				}
			}
		});
	}

	public void setNoteContainer(NoteContainer noteContainer) {
		mNoteContainer = noteContainer;
	}

	public void setNotePopViewContainer(NotePopViewContainer popViewContainer) {
		mNotePopViewContainer = popViewContainer;
	}

	public void setNoteView(NoteView noteView) {
		mNoteView = noteView;
	}

	/** The parser that keeps the notes this editor shows. */
	protected NoteXmlParser getParser() {
		return mNoteContainer == null ? null : mNoteContainer.mXmlParser;
	}

	/** Opens the text of a tag; isNew for a tag just placed. */
	public void editTag(Note note, boolean isNew) {
		if (mNotePopViewContainer != null) {
			mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
		}
		setVisibility(View.GONE);
		mNote = note;
		mNew = isNew;
		mTagText.setText(note.text);
		setVisibility(View.VISIBLE);
		if (mTagText.isEnabled()) {
			mTagText.requestFocus();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (changedView == this && visibility != View.VISIBLE && mNote != null) {
			Note note = mNote;
			mNote = null;
			keepText(note);
		}
	}

	private void keepText(Note note) {
		NoteXmlParser parser = getParser();
		if (parser == null || !mTagText.isEnabled()) {
			return;
		}
		String text = mTagText.getText().toString().trim();
		if (text.length() == 0) {
			if (mNew) {
				Toast.makeText(getContext(), R.string.tagedit_empty, Toast.LENGTH_SHORT).show();
				parser.removeNote(note);
			}
		} else if (!text.equals(note.text)) {
			note.text = text;
			parser.update(note);
		}
	}
}
