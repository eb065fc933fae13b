package com.elnoren.reader.note;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elnoren.reader.util.NoteXmlParser.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The surface hand notes are drawn on, over the page image, while note mode is on. mNoteStyle is
 * the tool: 1 highlight, 2 text tag, 3 line, 4 rectangle, 5 freehand, 6 link (0 none). A stroke
 * becomes a note of the page on show when the finger lifts; a tag is placed by a tap; a tap on a
 * note selects it and opens its menu. The note just drawn or selected is the "exact" note: a new
 * colour or pen width goes to it too (redrawExactPoint).
 */
public class NoteView extends View {

	public int mNoteStyle = 0;
	public int mColorStyle = 0x800000ff;
	public Paint mPaint;
	public TagEditor mTagEditor;

	private NoteContainer mNoteContainer;
	private NotePopViewContainer mNotePopViewContainer;
	private Handler mNoteHandler;
	private HashMap<Integer, Integer> mPageInfo;
	private int mStartPage = 1;
	private int mPenWidth = 5;

	private Bitmap mOverlay;
	private Canvas mOverlayCanvas;
	private final List<PointF> mPoints = new ArrayList<PointF>();
	private boolean mMoved;
	private Note mExactNote;

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(mColorStyle);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(mPenWidth);
	}

	public void setTagEditor(TagEditor tagEditor) {
		mTagEditor = tagEditor;
	}

	public void setNoteContainer(NoteContainer noteContainer) {
		mNoteContainer = noteContainer;
	}

	public void setNotePopViewContainer(NotePopViewContainer popViewContainer) {
		mNotePopViewContainer = popViewContainer;
		popViewContainer.mNoteView = this;
	}

	public void setmNoteHandler(Handler handler) {
		mNoteHandler = handler;
	}

	/** Page counts by page type (1..9); body pages (6) start at startPage. */
	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int startPage) {
		mPageInfo = pageInfo;
		mStartPage = startPage;
	}

	NoteContainer getNoteContainer() {
		return mNoteContainer;
	}

	public int getmPenWidth() {
		return mPenWidth;
	}

	public void setmPenWidth(int width) {
		mPenWidth = width;
		// The highlighter keeps its own width.
		if (mNoteStyle != 1) {
			mPaint.setStrokeWidth(width);
		}
	}

	public void paintChooser(Paint.Style style, Paint.Cap cap, int width) {
		mPaint.setStyle(style);
		mPaint.setStrokeCap(cap);
		mPaint.setStrokeWidth(width);
	}

	/** The bitmap a stroke is drawn on until the finger lifts; made as note mode opens. */
	public void createOverlayBitmap() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = getWidth() > 0 ? getWidth() : dm.widthPixels;
		int h = getHeight() > 0 ? getHeight() : dm.heightPixels;
		if (mOverlay == null || mOverlay.getWidth() != w || mOverlay.getHeight() != h) {
			destoryOverlayBitmap();
			mOverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mOverlayCanvas = new Canvas(mOverlay);
		}
	}

	public void destoryOverlayBitmap() {
		if (mOverlay != null) {
			mOverlay.recycle();
			mOverlay = null;
			mOverlayCanvas = null;
		}
		mPoints.clear();
	}

	/** Lets go of the note just drawn or selected. */
	public void clearExactModel() {
		mExactNote = null;
		invalidate();
	}

	/** Gives the note just drawn or selected the present colour and pen width. */
	public void redrawExactPoint() {
		if (mExactNote == null || mNoteContainer == null || mNoteContainer.mXmlParser == null) {
			return;
		}
		mExactNote.color = mColorStyle;
		if (mExactNote.style != 1 && mExactNote.style != 4) {
			mExactNote.width = mPenWidth;
		}
		Note note = mExactNote;
		mNoteContainer.mXmlParser.update(note);
		mExactNote = note;
	}

	/** Follows a link note: to a page of this book through the note handler, or to a web page. */
	public void gotoLink(Note note) {
		if (note.linkType == 0) {
			if (note.text != null && note.text.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(note.text));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
			return;
		}
		int[] range = NotePopViewContainer.pageRange(mPageInfo, mStartPage, note.linkType);
		if (mNoteHandler != null && note.linkNo >= range[0] && note.linkNo <= range[1]) {
			mNoteHandler.obtainMessage(1, note.linkType, note.linkNo).sendToTarget();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mNoteStyle == 0 || mNoteContainer == null || mNoteContainer.mXmlParser == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mTagEditor != null) {
				mTagEditor.setVisibility(View.GONE);
			}
			if (mNotePopViewContainer != null) {
				mNotePopViewContainer.showNoteMenuPopup(0, 0, false);
			}
			mPoints.clear();
			mPoints.add(new PointF(x, y));
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPoints.isEmpty()) {
				break;
			}
			PointF first = mPoints.get(0);
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - first.x) > slop || Math.abs(y - first.y) > slop) {
				mMoved = true;
			}
			if (mNoteStyle == 3 || mNoteStyle == 4 || mNoteStyle == 6) {
				// Line, rectangle and link keep the start and the present point.
				if (mPoints.size() > 1) {
					mPoints.remove(1);
				}
			}
			mPoints.add(new PointF(x, y));
			drawStroke();
			break;
		case MotionEvent.ACTION_UP:
			if (mPoints.isEmpty()) {
				break;
			}
			if (mNoteStyle == 2) {
				addTag(x, y);
			} else if (!mMoved) {
				selectNote(x, y);
			} else {
				addStroke();
			}
			mPoints.clear();
			drawStroke();
			break;
		case MotionEvent.ACTION_CANCEL:
			mPoints.clear();
			drawStroke();
			break;
		}
		return true;
	}

	private void drawStroke() {
		if (mOverlayCanvas != null) {
			mOverlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (mPoints.size() > 1) {
				Note n = newNote();
				n.points = new float[mPoints.size() * 2];
				for (int i = 0; i < mPoints.size(); i++) {
					n.points[i * 2] = mPoints.get(i).x;
					n.points[i * 2 + 1] = mPoints.get(i).y;
				}
				NoteLayer.drawNote(mOverlayCanvas, n, 0, 0, 1, 1, 1);
			}
		}
		invalidate();
	}

	private Note newNote() {
		Note n = new Note();
		n.style = mNoteStyle;
		n.color = mColorStyle;
		n.width = (int) mPaint.getStrokeWidth();
		return n;
	}

	private void addStroke() {
		Note n = newNote();
		n.points = new float[mPoints.size() * 2];
		for (int i = 0; i < mPoints.size(); i++) {
			PointF p = mNoteContainer.toImage(mPoints.get(i).x, mPoints.get(i).y);
			n.points[i * 2] = p.x;
			n.points[i * 2 + 1] = p.y;
		}
		mNoteContainer.addNote(n);
		mExactNote = n;
		if (n.style == 6 && mNotePopViewContainer != null) {
			mNotePopViewContainer.editLink(n, true, mNoteContainer.mXmlParser);
		}
	}

	private void addTag(float x, float y) {
		Note n = newNote();
		PointF p = mNoteContainer.toImage(x, y);
		n.points = new float[] { p.x, p.y };
		mNoteContainer.addNote(n);
		mExactNote = n;
		if (mTagEditor != null) {
			mTagEditor.editTag(n, true);
		}
	}

	private void selectNote(float x, float y) {
		Note n = mNoteContainer.findNote(x, y);
		mExactNote = n;
		if (n != null && mNotePopViewContainer != null) {
			mNotePopViewContainer.setmSelectedNote(n);
			mNotePopViewContainer.showNoteMenuPopup((int) x, (int) y, true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOverlay != null) {
			canvas.drawBitmap(mOverlay, 0, 0, null);
		}
	}
}
