/*
 * Keeps one child view per adapter item and never recycles them, so scrolling is left to its
 * parent. An adapter change only marks the data dirty and requests layout. The next onMeasure
 * rebuilds the children, works out how many columns fit and sums the row heights. onLayout then
 * places the rows centred horizontally and slides any child whose position removeViews recorded
 * from its old place to its new one.
 */
package com.elnoren.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.elnoren.other.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a view for every item of its adapter, laid out in rows of columnWidth-wide cells (one
 * full-width column when columnWidth is 0), so it serves as a grid and as a list. It sits in a
 * scrolling parent.
 */
public class AbsAdapterView<T extends Adapter> extends AdapterView<T> {
	/**
	 * Length in milliseconds of both the fade given to removed views and the slide of the others.
	 */
	private static final int REMOVE_DURATION = 300;
	private T adapter;
	private boolean dataChanged = true;
	private final int columnWidth;
	private final int horizontalSpacing;
	private final int verticalSpacing;
	private final int minWidth;
	private final int minHeight;
	private Interpolator translateInterpolator;
	private int columns = 1;
	private int cellWidth;
	/** where the views stood before a removal, so they slide to their new places */
	private Map<View, int[]> moved;

	/**
	 * Invalidation is handled as a change: either way the children are rebuilt on the next measure
	 * pass.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public AbsAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbsAdapterView);
		minWidth = a.getDimensionPixelSize(R.styleable.AbsAdapterView_android_minWidth, 0);
		minHeight = a.getDimensionPixelSize(R.styleable.AbsAdapterView_android_minHeight, 0);
		columnWidth = a.getDimensionPixelSize(R.styleable.AbsAdapterView_columnWidth, 0);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.AbsAdapterView_horizontalSpacing, 0);
		int interpolator = a.getResourceId(R.styleable.AbsAdapterView_translateAnimationInterpolator, 0);
		if (interpolator != 0)
			translateInterpolator = AnimationUtils.loadInterpolator(context, interpolator);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.GridView);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.GridView_verticalSpacing, 0);
		a.recycle();
	}

	@Override
	public T getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(T adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		// Forces a rebuild even when the new adapter is null, which leaves no children after the
		// next measure.
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Rebinds the item views from the adapter, reusing the views held in order.
	 */
	private void fillChildren() {
		dataChanged = false;
		// Old children are kept so that item i is offered the view that stood at index i as its
		// convertView.
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
			old.add(getChildAt(i));
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null)
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The layout request is suppressed because this runs inside onMeasure.
			addViewInLayout(child, -1, lp, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged)
			fillChildren();
		// With no width limit the view asks for one column plus padding, but not less than
		// minWidth.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Math.max(minWidth, columnWidth + getPaddingLeft() + getPaddingRight())
				: MeasureSpec.getSize(widthMeasureSpec);
		int inner = width - getPaddingLeft() - getPaddingRight();
		if (columnWidth > 0) {
			// n columns need n-1 gaps, hence one spacing added on both sides: inner 340,
			// columnWidth 100 and spacing 20 give 360/120 = 3 columns; there is at least one
			// column even when the view is narrower.
			columns = Math.max(1, (inner + horizontalSpacing) / (columnWidth + horizontalSpacing));
			cellWidth = columnWidth;
		} else {
			columns = 1;
			cellWidth = inner;
		}
		int height = getPaddingTop() + getPaddingBottom();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			// A row closes at its last column or at the last child, and spacing goes above every
			// row but the first: with 5 children in 3 columns, rows close at i=2 and i=4, adding
			// one spacing.
			if (i % columns == columns - 1 || i == getChildCount() - 1) {
				height += rowHeight + (i >= columns ? verticalSpacing : 0);
				rowHeight = 0;
			}
		}
		setMeasuredDimension(width, resolveSize(Math.max(height, minHeight), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int used = columns * cellWidth + (columns - 1) * horizontalSpacing;
		// Leftover width is split evenly: width 360, no padding and 3 columns of 100 with spacing
		// 20 use 340, so the first column starts at 10.
		int left = getPaddingLeft() + Math.max(0, (r - l - getPaddingLeft() - getPaddingRight() - used) / 2);
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int col = i % columns;
			int x = left + col * (cellWidth + horizontalSpacing);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			if (col == columns - 1) {
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			int[] was = moved == null ? null : moved.get(child);
			// The slide starts at the old-minus-new offset and ends at zero, so the child appears
			// to move from where it stood; children that did not move are not animated.
			if (was != null && (was[0] != x || was[1] != child.getTop())) {
				TranslateAnimation slide = new TranslateAnimation(was[0] - x, 0, was[1] - child.getTop(), 0);
				slide.setDuration(REMOVE_DURATION);
				if (translateInterpolator != null)
					slide.setInterpolator(translateInterpolator);
				child.startAnimation(slide);
			}
		}
		// Cleared so later layouts do not replay the slides.
		moved = null;
	}

	/**
	 * Fades the given children out and removes them; the others slide into their new places.
	 */
	public void removeViews(View[] views) {
		// Positions of all children are recorded before any removal, since the layout pass that
		// follows compares against them.
		moved = new HashMap<View, int[]>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			moved.put(child, new int[] { child.getLeft(), child.getTop() });
		}
		for (View v : views) {
			// Views that are not children here are skipped.
			if (v.getParent() != this)
				continue;
			AlphaAnimation fade = new AlphaAnimation(1, 0);
			fade.setDuration(REMOVE_DURATION);
			v.startAnimation(fade);
			removeViewInLayout(v);
		}
		requestLayout();
		invalidate();
	}
}
