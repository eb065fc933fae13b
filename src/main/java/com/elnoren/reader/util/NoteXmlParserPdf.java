package com.elnoren.reader.util;

import android.content.Context;

import com.elnoren.reader.note.PdfNoteView;
import com.elnoren.reader.note.TagEditor;

/**
 * Keeps the text notes of a PDF-like book (types 51, 2 and 100) in <user root>/note/<key>_txt.ann,
 * in the same form as NoteXmlParser: each note marks a rectangle of the page (style 4, two
 * points) and carries its text.
 */
public class NoteXmlParserPdf extends NoteXmlParser {

	private PdfNoteView mPdfNoteView;
	private TagEditor mTagEditor;

	public NoteXmlParserPdf(Context context, PdfNoteView pdfNoteView, TagEditor tagEditor, String key) {
		super(context, key);
		mPdfNoteView = pdfNoteView;
		mTagEditor = tagEditor;
	}

	@Override
	protected void onNotesChanged() {
		if (mTagEditor != null) {
			mTagEditor.setVisibility(android.view.View.GONE);
		}
		if (mPdfNoteView != null) {
			mPdfNoteView.updateScreen();
		}
	}
}
