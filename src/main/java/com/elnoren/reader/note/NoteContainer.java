package com.elnoren.reader.note;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elnoren.reader.phone.R;
import com.elnoren.reader.util.NoteXmlParser;
import com.elnoren.reader.util.NoteXmlParser.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the note layers of the page on show: a NoteLayer for each drawn note and a TagLayer for
 * each text tag, placed over the page image, and the delete bar at the bottom that a layer is
 * dragged onto. Notes are kept as fractions of the image, whose place comes through mHandler
 * (what 1, obj ArrayList of PointF(left, top), Float zoom, Float width, Float height); until then
 * the image fills the container.
 */
public class NoteContainer extends ViewGroup {

	private static final int DELE_BAR_HEIGHT = 64;

	public boolean canView = true;
	public String mBookPath;
	public String mHomeFolderPath;
	public String mSsid;
	public View mToolBarBottom;
	public NoteXmlParser mXmlParser;
	/** Set when the delete bar took the dragged layer, so the rest of that touch is ignored. */
	public boolean mHoldEvent = false;

	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ArrayList<?> list = (ArrayList<?>) msg.obj;
				PointF pos = (PointF) list.get(0);
				mZoom = (Float) list.get(1);
				mImageRect.set(pos.x, pos.y, pos.x + (Float) list.get(2), pos.y + (Float) list.get(3));
				requestLayout();
				invalidate();
			}
		}
	};

	private final RectF mImageRect = new RectF();
	private float mZoom = 1;
	private int mPageType = 0;
	private int mPageNo = 0;
	private boolean mIsLoaded = false;
	private NoteView mNoteView;
	private final NoteDeleBar mDeleBar;

	private View mTouchLayer;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private int mToolBarVisibility;
	private final Runnable mLongPress = new Runnable() {
		public void run() {
			startDrag(mTouchLayer);
		}
	};

	public NoteContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDeleBar = new NoteDeleBar(context, null);
		mDeleBar.setImageResource(R.drawable.note_dele);
		mDeleBar.setBackgroundColor(0x1000000);
		mDeleBar.scrollTo(0, -DELE_BAR_HEIGHT);
		addView(mDeleBar);
	}

	public void setmNoteView(NoteView noteView) {
		mNoteView = noteView;
	}

	public void setIsLoaded(boolean loaded) {
		mIsLoaded = loaded;
	}

	public void notifyPageChanged(int pageNo, int pageType) {
		mPageNo = pageNo;
		mPageType = pageType;
		setIsLoaded(false);
		reLoad();
	}

	/** Builds the layers of the page on show again, unless they are loaded already. */
	public void reLoad() {
		if (mIsLoaded) {
			return;
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) != mDeleBar) {
				removeViewAt(i);
			}
		}
		if (mXmlParser != null) {
			TagEditor tagEditor = mNoteView == null ? null : mNoteView.mTagEditor;
			for (Note n : mXmlParser.getPageNotes(mPageType, mPageNo)) {
				View layer = n.style == 2 ? new TagLayer(getContext(), this, tagEditor, n)
						: new NoteLayer(getContext(), this, n);
				addView(layer, indexOfChild(mDeleBar));
			}
		}
		mIsLoaded = true;
		requestLayout();
		invalidate();
	}

	/** Takes back the newest note of the page on show. */
	public void undo() {
		if (mXmlParser != null) {
			mXmlParser.removeLast(mPageType, mPageNo);
		}
	}

	public float getZoom() {
		return mZoom;
	}

	/** Where the page image lies in this container. */
	public RectF getImageRect() {
		if (mImageRect.width() > 0 && mImageRect.height() > 0) {
			return new RectF(mImageRect);
		}
		return new RectF(0, 0, getWidth(), getHeight());
	}

	/** A point of this container as a fraction of the page image. */
	public PointF toImage(float x, float y) {
		RectF img = getImageRect();
		return new PointF((x - img.left) / img.width(), (y - img.top) / img.height());
	}

	public void addNote(Note note) {
		note.pageType = mPageType;
		note.pageNo = mPageNo;
		mXmlParser.add(note);
	}

	/** The note drawn under (x, y), the newest one; null when there is none. */
	public Note findNote(float x, float y) {
		if (mXmlParser == null) {
			return null;
		}
		RectF img = getImageRect();
		float tagRadius = 24 * getResources().getDisplayMetrics().density;
		List<Note> notes = mXmlParser.getPageNotes(mPageType, mPageNo);
		for (int i = notes.size() - 1; i >= 0; i--) {
			Note n = notes.get(i);
			if (n.style == 2) {
				if (Math.abs(img.left + n.points[0] * img.width() - x) <= tagRadius
						&& Math.abs(img.top + n.points[1] * img.height() - y) <= tagRadius) {
					return n;
				}
			} else if (layerRect(n).contains(x, y)) {
				return n;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v == mDeleBar) {
				v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(DELE_BAR_HEIGHT, MeasureSpec.EXACTLY));
			} else if (v instanceof NoteLayer) {
				RectF r = layerRect(((NoteLayer) v).getNote());
				v.measure(MeasureSpec.makeMeasureSpec((int) Math.ceil(r.width()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) Math.ceil(r.height()), MeasureSpec.EXACTLY));
			} else {
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		RectF img = getImageRect();
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int left;
			int top;
			if (v == mDeleBar) {
				left = 0;
				top = b - t - DELE_BAR_HEIGHT;
			} else if (v instanceof NoteLayer) {
				RectF rect = layerRect(((NoteLayer) v).getNote());
				left = (int) rect.left;
				top = (int) rect.top;
			} else {
				Note n = ((TagLayer) v).getNote();
				left = (int) (img.left + n.points[0] * img.width()) - v.getMeasuredWidth() / 2;
				top = (int) (img.top + n.points[1] * img.height()) - v.getMeasuredHeight() / 2;
			}
			v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
		}
	}

	/** The part of this container a drawn note covers, with room for its pen. */
	private RectF layerRect(Note n) {
		RectF img = getImageRect();
		RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int i = 0; i + 1 < n.points.length; i += 2) {
			r.union(img.left + n.points[i] * img.width(), img.top + n.points[i + 1] * img.height());
		}
		if (r.left > r.right) {
			return new RectF();
		}
		float pad = n.width * mZoom / 2 + 8;
		r.inset(-pad, -pad);
		return r;
	}

	/**
	 * Touches of a link or tag layer: a tap follows the link or opens the tag; a long press lets
	 * the layer be dragged onto the delete bar.
	 */
	boolean onLayerTouch(View layer, Note note, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchLayer = layer;
			mDragging = false;
			mDownX = e.getRawX();
			mDownY = e.getRawY();
			postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				layer.setTranslationX(e.getRawX() - mDownX);
				layer.setTranslationY(e.getRawY() - mDownY);
				if (layer instanceof NoteLayer) {
					((NoteLayer) layer).mDeleSensor = (int) e.getRawY();
				} else {
					((TagLayer) layer).mDeleSensor = (int) e.getRawY();
				}
				mDeleBar.invalidate();
			} else if (moved(e)) {
				removeCallbacks(mLongPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			if (mHoldEvent) {
				mHoldEvent = false;
			} else if (mDragging) {
				endDrag(layer);
			} else if (e.getActionMasked() == MotionEvent.ACTION_UP && !moved(e)) {
				if (note.style == 6 && mNoteView != null) {
					mNoteView.gotoLink(note);
				} else if (layer instanceof TagLayer && ((TagLayer) layer).mTagEditor != null) {
					((TagLayer) layer).mTagEditor.editTag(note, false);
				}
			}
			break;
		}
		return true;
	}

	private boolean moved(MotionEvent e) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(e.getRawX() - mDownX) > slop || Math.abs(e.getRawY() - mDownY) > slop;
	}

	private void startDrag(View layer) {
		mDragging = true;
		if (layer instanceof NoteLayer) {
			mDeleBar.NT = mDeleBar.DELENOTELAYER;
			mDeleBar.mDirtyN = (NoteLayer) layer;
		} else {
			mDeleBar.NT = mDeleBar.DELETAGLAYER;
			mDeleBar.mDirtyT = (TagLayer) layer;
		}
		mDeleBar.scrollTo(0, 0);
		if (mToolBarBottom != null) {
			mToolBarVisibility = mToolBarBottom.getVisibility();
			mToolBarBottom.setVisibility(View.INVISIBLE);
		}
	}

	private void endDrag(View layer) {
		mDragging = false;
		mDeleBar.mHandler.sendEmptyMessage(mDeleBar.mHandler.ISTAPUP);
		if (!mDeleBar.isReadyToDele) {
			// Dropped away from the bar: the layer goes back and the bar hides again.
			if (layer instanceof NoteLayer) {
				((NoteLayer) layer).reset();
			} else {
				((TagLayer) layer).reset();
			}
			mDeleBar.NT = -1;
			mDeleBar.mDirtyN = null;
			mDeleBar.mDirtyT = null;
			mDeleBar.scrollTo(0, -DELE_BAR_HEIGHT);
		}
		if (mToolBarBottom != null) {
			mToolBarBottom.setVisibility(mToolBarVisibility);
		}
	}
}
