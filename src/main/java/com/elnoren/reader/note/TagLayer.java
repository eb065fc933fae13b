package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.NoteXmlParser.Note;

/**
 * Shows one text tag (a note of style 2) at its point on the page: an icon in the note's colour
 * and the start of its text. A tap opens the text in mTagEditor, a long press drags the tag to the
 * delete bar. mDeleSensor is the y of the finger on screen while the layer is dragged.
 */
public class TagLayer extends LinearLayout {

	public TagEditor mTagEditor;
	public int mDeleSensor;
	private final NoteContainer mNoteContainer;
	private final Note mNote;

	public TagLayer(Context context, NoteContainer container, TagEditor tagEditor, Note note) {
		super(context);
		mNoteContainer = container;
		mTagEditor = tagEditor;
		mNote = note;
		inflate(context, R.layout.taglyr_items, this);
		ImageView img = (ImageView) findViewById(R.id.mTagImg);
		img.setColorFilter(0xff000000 | note.color);
		TextView str = (TextView) findViewById(R.id.mTagStr);
		String text = note.text == null ? "" : note.text;
		str.setText(text.length() > 8 ? text.substring(0, 8) + "…" : text);
	}

	public Note getNote() {
		return mNote;
	}

	/** Puts the layer back where its note lies, after a drag. */
	public void reset() {
		setTranslationX(0);
		setTranslationY(0);
		setBackgroundColor(Color.TRANSPARENT);
		mDeleSensor = 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mNoteContainer.onLayerTouch(this, mNote, event);
	}
}
