package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.util.BitmapManager;
import com.elnoren.reader.util.NoteXmlParser.Note;
import com.elnoren.reader.util.NoteXmlParserPdf;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes on the pages of PDF-like books (types 51, 2 and 100). A long press starts marking a part
 * of the page (exact trace): the finger spans the rectangle, and on lifting it becomes a note with
 * a start tag at its first corner and a menu for its text, colour and deletion. A long press on a
 * start tag moves that corner (mode 1). The view takes no touches itself: the reader forwards them.
 */
public class PdfNoteView extends View {

	private static final int TAG_RADIUS = 12;
	private static final int NEW_NOTE_COLOR = 0x80ffff00;

	public boolean isExactTraceModel = false;
	public int mSx;
	public int mSy;
	public int mEx;
	public int mEy;

	NoteXmlParserPdf mNoteXmlParser;
	private BitmapManager mBitmapManager;
	private TagEditorPdf mTagEditor;
	private NotePopViewContainer mNotePopViewContainer;
	private int mBookType;
	private boolean mMyNote = true;
	private int mMode = 0;
	private int mImgWidth;
	private int mImgHeight;
	private int mImgX;
	private int mImgY;
	private int mPageType;
	private int mPageNo;
	private final List<Note> mNotes = new ArrayList<Note>();
	private Note mDragNote;
	private String mSearchKey;
	private final Paint mTracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PdfNoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTracePaint.setColor(NEW_NOTE_COLOR);
	}

	public void setBitmapManager(BitmapManager bitmapManager) {
		mBitmapManager = bitmapManager;
	}

	public void setTagEditor(TagEditorPdf tagEditor) {
		mTagEditor = tagEditor;
	}

	public void setNotePopViewContainer(NotePopViewContainer popViewContainer) {
		mNotePopViewContainer = popViewContainer;
	}

	public void setNoteXmlParser(NoteXmlParserPdf parser) {
		mNoteXmlParser = parser;
	}

	public void setBookType(int bookType) {
		mBookType = bookType;
	}

	/** false while another user's notes are shown: they can be read, not changed. */
	public void setMyNote(boolean myNote) {
		mMyNote = myNote;
	}

	public void setImgInfo(int width, int height) {
		mImgWidth = width;
		mImgHeight = height;
		invalidate();
	}

	public void setImgPos(int x, int y) {
		mImgX = x;
		mImgY = y;
		invalidate();
	}

	public void setCurrentPageTypeInfo(int pageType, int pageNo) {
		mPageType = pageType;
		mPageNo = pageNo;
	}

	/** Shows the notes of a page. */
	public void update(int pageType, int pageNo) {
		setCurrentPageTypeInfo(pageType, pageNo);
		updateScreen();
	}

	/** Reads the notes of the page on show again and redraws them. */
	public void updateScreen() {
		mNotes.clear();
		if (mNoteXmlParser != null) {
			mNotes.addAll(mNoteXmlParser.getPageNotes(mPageType, mPageNo));
		}
		invalidate();
	}

	public void clearList() {
		mNotes.clear();
		invalidate();
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mode == 0) {
			mDragNote = null;
		}
	}

	/** Notes of this page whose text holds key are framed. */
	public void searchBook(String key) {
		mSearchKey = key == null || key.length() == 0 ? null : key;
		invalidate();
	}

	private RectF imageRect() {
		if (mImgWidth > 0 && mImgHeight > 0) {
			return new RectF(mImgX, mImgY, mImgX + mImgWidth, mImgY + mImgHeight);
		}
		return new RectF(0, 0, getWidth(), getHeight());
	}

	private PointF toImage(float x, float y) {
		RectF img = imageRect();
		return new PointF((x - img.left) / img.width(), (y - img.top) / img.height());
	}

	private RectF noteRect(Note n) {
		RectF img = imageRect();
		RectF r = new RectF();
		r.left = img.left + Math.min(n.points[0], n.points[2]) * img.width();
		r.right = img.left + Math.max(n.points[0], n.points[2]) * img.width();
		r.top = img.top + Math.min(n.points[1], n.points[3]) * img.height();
		r.bottom = img.top + Math.max(n.points[1], n.points[3]) * img.height();
		return r;
	}

	private PointF startTag(Note n) {
		RectF img = imageRect();
		return new PointF(img.left + n.points[0] * img.width(), img.top + n.points[1] * img.height());
	}

	private Note noteAt(float x, float y) {
		for (int i = mNotes.size() - 1; i >= 0; i--) {
			if (noteRect(mNotes.get(i)).contains(x, y)) {
				return mNotes.get(i);
			}
		}
		return null;
	}

	private Note tagAt(float x, float y) {
		for (int i = mNotes.size() - 1; i >= 0; i--) {
			PointF p = startTag(mNotes.get(i));
			if (Math.abs(p.x - x) <= TAG_RADIUS * 2 && Math.abs(p.y - y) <= TAG_RADIUS * 2) {
				return mNotes.get(i);
			}
		}
		return null;
	}

	/** A long press at (mSx, mSy) starts marking a new note there. */
	public void getbmp() {
		if (!mMyNote || mNoteXmlParser == null) {
			return;
		}
		isExactTraceModel = true;
		invalidate();
	}

	public void onTouchmove(MotionEvent e) {
		if (isExactTraceModel) {
			mEx = (int) e.getX();
			mEy = (int) e.getY();
			invalidate();
		}
	}

	/** The finger lifts after marking: the rectangle becomes a note and its menu opens. */
	public void touchUp(MotionEvent e) {
		if (!isExactTraceModel) {
			return;
		}
		isExactTraceModel = false;
		mEx = (int) e.getX();
		mEy = (int) e.getY();
		invalidate();
		if (Math.abs(mEx - mSx) < TAG_RADIUS || Math.abs(mEy - mSy) < TAG_RADIUS) {
			return;
		}
		PointF s = toImage(mSx, mSy);
		PointF t = toImage(mEx, mEy);
		Note n = new Note();
		n.pageType = mPageType;
		n.pageNo = mPageNo;
		n.style = 4;
		n.color = NEW_NOTE_COLOR;
		n.points = new float[] { s.x, s.y, t.x, t.y };
		mNoteXmlParser.add(n);
		if (mNotePopViewContainer != null) {
			mNotePopViewContainer.showPdfNoteMenu(n, mEx, mEy, this);
		}
	}

	/** Whether (x, y) is on the start tag of one of this page's notes, which may then be moved. */
	public boolean pointInStartNoteTag(float x, float y) {
		mDragNote = mMyNote ? tagAt(x, y) : null;
		return mDragNote != null;
	}

	/** Moves the start tag being dragged (mode 1); false when no tag is held. */
	public boolean moveNoteTag(float x, float y) {
		if (mMode != 1 || mDragNote == null) {
			return false;
		}
		PointF p = toImage(x, y);
		mDragNote.points[0] = p.x;
		mDragNote.points[1] = p.y;
		invalidate();
		return true;
	}

	/** The dragged start tag is let go: the note keeps its new corner. */
	public void onTouchUp(MotionEvent e) {
		if (mMode == 1 && mDragNote != null) {
			moveNoteTag(e.getX(), e.getY());
			mNoteXmlParser.update(mDragNote);
		}
		setMode(0);
	}

	public boolean isTouchTag(float x, float y) {
		return tagAt(x, y) != null || noteAt(x, y) != null;
	}

	/** A tap on a note opens its menu. */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Note n = noteAt(e.getX(), e.getY());
		if (n == null) {
			n = tagAt(e.getX(), e.getY());
		}
		if (n == null || mNotePopViewContainer == null) {
			return false;
		}
		mNotePopViewContainer.showPdfNoteMenu(n, (int) e.getX(), (int) e.getY(), this);
		return true;
	}

	/** Opens a note's text; it can be changed only for one's own notes. */
	void editText(Note n) {
		if (mTagEditor != null) {
			mTagEditor.mTagText.setEnabled(mMyNote);
			mTagEditor.editTag(n, false);
		}
	}

	public void destoryOverlayBitmap() {
		mNotes.clear();
		mDragNote = null;
		isExactTraceModel = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF img = imageRect();
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Note n : mNotes) {
			NoteLayer.drawNote(canvas, n, img.left, img.top, img.width(), img.height(), 1);
			PointF tag = startTag(n);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0xff000000 | n.color);
			canvas.drawCircle(tag.x, tag.y, TAG_RADIUS / 2, p);
			if (mSearchKey != null && n.text != null && n.text.contains(mSearchKey)) {
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3);
				canvas.drawRect(noteRect(n), p);
			}
		}
		if (isExactTraceModel) {
			canvas.drawRect(Math.min(mSx, mEx), Math.min(mSy, mEy), Math.max(mSx, mEx),
					Math.max(mSy, mEy), mTracePaint);
		}
	}
}
