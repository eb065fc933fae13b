package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elnoren.reader.util.NoteXmlParser.Note;

/**
 * Shows one drawn note (line, freehand, highlight, rectangle or link) over the page image in
 * NoteContainer. A link layer takes touches: a tap follows the link, a long press drags it to the
 * delete bar. mDeleSensor is the y of the finger on screen while the layer is dragged.
 */
public class NoteLayer extends View {

	public NoteContainer mNoteContainer;
	public int mDeleSensor;
	private final Note mNote;

	public NoteLayer(Context context, NoteContainer container, Note note) {
		super(context);
		mNoteContainer = container;
		mNote = note;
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
	protected void onDraw(Canvas canvas) {
		RectF img = mNoteContainer.getImageRect();
		drawNote(canvas, mNote, img.left - getLeft(), img.top - getTop(), img.width(), img.height(),
				mNoteContainer.getZoom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mNote.style != 6) {
			return false;
		}
		return mNoteContainer.onLayerTouch(this, mNote, event);
	}

	/**
	 * Draws a note whose points are fractions of the image at (left, top) of size w x h; zoom
	 * scales the pen width.
	 */
	public static void drawNote(Canvas c, Note n, float left, float top, float w, float h, float zoom) {
		if (n.points.length < 2) {
			return;
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(n.color);
		p.setStrokeWidth(Math.max(1, n.width * zoom));
		float x0 = left + n.points[0] * w;
		float y0 = top + n.points[1] * h;
		int last = n.points.length - 2;
		float x1 = left + n.points[last] * w;
		float y1 = top + n.points[last + 1] * h;
		switch (n.style) {
		case 2:
			p.setStyle(Paint.Style.FILL);
			c.drawCircle(x0, y0, 6 * Math.max(zoom, 0.5f), p);
			break;
		case 3:
			p.setStrokeCap(Paint.Cap.ROUND);
			c.drawLine(x0, y0, x1, y1, p);
			break;
		case 4:
			p.setStyle(Paint.Style.FILL);
			c.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), p);
			break;
		case 6:
			p.setStyle(Paint.Style.STROKE);
			c.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), p);
			break;
		default:
			// 1 highlight (square ends) and 5 freehand (round ends) follow every point.
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(n.style == 1 ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
			p.setStrokeJoin(Paint.Join.ROUND);
			Path path = new Path();
			path.moveTo(x0, y0);
			for (int i = 2; i + 1 < n.points.length; i += 2) {
				path.lineTo(left + n.points[i] * w, top + n.points[i + 1] * h);
			}
			c.drawPath(path, p);
			break;
		}
	}
}
