package com.elnoren.reader.note;

import android.content.Context;
import android.util.AttributeSet;

import com.elnoren.reader.util.NoteXmlParser;

/**
 * Shows and edits the text of a PDF note, kept by the PdfNoteView's parser; the text can be
 * changed only for one's own notes.
 */
public class TagEditorPdf extends TagEditor {

	private PdfNoteView mPdfNoteView;

	public TagEditorPdf(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPdfNoteView(PdfNoteView pdfNoteView) {
		mPdfNoteView = pdfNoteView;
	}

	@Override
	protected NoteXmlParser getParser() {
		return mPdfNoteView == null ? null : mPdfNoteView.mNoteXmlParser;
	}
}
