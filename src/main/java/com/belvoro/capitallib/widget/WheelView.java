/*
 * Draws a vertical list of adapter items around currentItem, shifted by scrollingOffset, with the
 * middle item in a bold paint under a band drawable. Touch moves feed doScroll, which turns each
 * whole item height of offset into an item change. On release the Scroller runs a fling or a snap,
 * stepped frame by frame by animationStep until justify has brought the offset back to zero.
 * startScrolling and finishScrolling tell the scrolling listeners when each gesture starts and
 * ends.
 */
package com.belvoro.capitallib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.belvoro.capitallib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items, turned by dragging or flinging. The item in the middle band is
 * the current one. Once the wheel comes to rest it snaps to an item and tells its scrolling
 * listeners.
 */
public class WheelView extends View {
	/**
	 * visibleItems starts at this value, which sets the wheel's preferred height in rows.
	 */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/** Width in characters when the adapter gives no maximum length. */
	private static final int DEFAULT_LENGTH = 4;
	private static final int TEXT_SIZE_DP = 20;
	private static final int PADDING_DP = 10;
	/** Frame length of the fling and snap animation. */
	private static final int FRAME_MS = 16;

	private WheelAdapter adapter;
	/**
	 * Index of the item in the middle band; setCurrentItem and doScroll keep it in range.
	 */
	private int currentItem;
	private boolean cyclic;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;

	private TextPaint itemPaint;
	private TextPaint valuePaint;
	/**
	 * Row height in pixels; every scrolling and snapping step is counted in multiples of it.
	 */
	private int itemHeight;
	private int padding;
	private Drawable background;
	private Drawable centerBand;

	/** How far the items are moved from their rest places, in pixels; positive is downwards. */
	private int scrollingOffset;
	/**
	 * Set once a drag passes the touch slop; it makes sure each gesture sends the started and
	 * finished calls once each.
	 */
	private boolean scrollingPerformed;
	/**
	 * True while the snap animation runs, so when it ends animationStep finishes instead of
	 * snapping again.
	 */
	private boolean justifying;
	private float lastTouchY;
	private float downY;
	private VelocityTracker velocityTracker;
	private Scroller scroller;
	/**
	 * Last Scroller position read; the Scroller gives absolute positions from 0, so doScroll is
	 * passed the difference.
	 */
	private int lastScrollY;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			// Works in three phases: while the Scroller moves, its change is applied and another
			// frame is posted; when a fling stops off an item, justify starts a snap; when the
			// snap ends, or a fling ends exactly on an item, scrolling finishes.
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				doScroll(y - lastScrollY);
				lastScrollY = y;
				postDelayed(this, FRAME_MS);
			} else if (!justifying && scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(TEXT_SIZE_DP * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(Color.GRAY);
		valuePaint = new TextPaint(itemPaint);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setFakeBoldText(true);
		// At a density of 1.5 the text is 30 px and each row 60 px.
		itemHeight = (int) (TEXT_SIZE_DP * density * 2);
		padding = (int) (PADDING_DP * density);
		background = context.getResources().getDrawable(R.drawable.wheel_bg);
		centerBand = context.getResources().getDrawable(R.drawable.wheel_val);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Only the offset is reset; currentItem keeps its value from the previous adapter.
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Moves the wheel to index without animation and without telling the listeners. An index out
	 * of range wraps on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			currentItem = 0;
		} else if (cyclic) {
			// The double modulo keeps negative indexes in range: with 5 items, -1 gives 4 and 7
			// gives 2.
			currentItem = ((index % count) + count) % count;
		} else if (index >= 0 && index < count) {
			currentItem = index;
		}
		scrollingOffset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = adapter == null ? -1 : adapter.getMaximumLength();
		// The width starts as the width of the digit 0 times the adapter's maximum length, or 4
		// characters, then grows to the widest item measured in the bold paint.
		float textWidth = itemPaint.measureText("0") * (length > 0 ? length : DEFAULT_LENGTH);
		for (int i = 0; i < getItemsCount(); i++) {
			String text = adapter.getItem(i);
			if (text != null) {
				textWidth = Math.max(textWidth, valuePaint.measureText(text));
			}
		}
		int width = resolveSize((int) textWidth + 2 * padding, widthMeasureSpec);
		int height = resolveSize(itemHeight * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int centerY = getHeight() / 2;
		background.setBounds(0, 0, width, getHeight());
		background.draw(canvas);

		int count = getItemsCount();
		// With 5 visible items half is 3, so 7 rows are drawn, one beyond each edge, and items
		// sliding in during a scroll are already painted.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half && count > 0; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			TextPaint paint = (i == 0) ? valuePaint : itemPaint;
			// Subtracting half of descent plus ascent centres the text vertically on its row.
			float y = centerY + i * itemHeight + scrollingOffset
					- (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, width / 2f, y, paint);
		}

		// Drawn last so that the band lies over the middle item.
		centerBand.setBounds(0, centerY - itemHeight / 2, width, centerY + itemHeight / 2);
		centerBand.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops any running fling or snap, so the finger takes over at the current
			// offset.
			removeCallbacks(animationStep);
			scroller.forceFinished(true);
			justifying = false;
			downY = lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrollingPerformed && Math.abs(event.getY() - downY) > touchSlop) {
				startScrolling();
			}
			if (scrollingPerformed) {
				doScroll((int) (event.getY() - lastTouchY));
				lastTouchY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			float velocity = velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			// A tap that never passed the slop leaves scrollingPerformed false, so nothing scrolls
			// and no listener is told.
			if (scrollingPerformed) {
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollY = 0;
					// The fling may travel at most the height of the whole list in either
					// direction.
					int limit = itemHeight * getItemsCount();
					scroller.fling(0, 0, 0, (int) velocity, 0, 0, -limit, limit);
					post(animationStep);
				} else {
					justify();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void startScrolling() {
		scrollingPerformed = true;
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		justifying = false;
		scrollingOffset = 0;
		if (scrollingPerformed) {
			scrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Moves the items by delta pixels, passing to the previous or next item each time they have
	 * moved a whole item height. A wheel that is not cyclic stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			scrollingOffset = 0;
			invalidate();
			return;
		}
		scrollingOffset += delta;
		// Integer division truncates toward zero. With itemHeight 60, an offset of 50 plus a delta
		// of 80 gives 130, so passed is 2, currentItem drops by 2 and the offset is 10; an offset
		// of -130 gives passed -2, so currentItem rises by 2 and the offset is -10.
		int passed = scrollingOffset / itemHeight;
		int pos = currentItem - passed;
		if (cyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			pos = 0;
		} else if (pos >= count) {
			pos = count - 1;
		}
		scrollingOffset -= passed * itemHeight;
		currentItem = pos;
		// At the ends of a list that is not cyclic the offset is dropped, so the wheel cannot be
		// dragged past its first or last item.
		if (!cyclic && ((currentItem == 0 && scrollingOffset > 0)
				|| (currentItem == count - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
		}
		invalidate();
	}

	/** Snaps to the item nearest the middle band. */
	private void justify() {
		justifying = true;
		int target = 0;
		// With itemHeight 60, an offset of 40 targets 60 and scrolls 20 more, which doScroll turns
		// into one item step with offset 0; an offset of -20 targets 0 and scrolls back by 20.
		if (scrollingOffset > itemHeight / 2) {
			target = itemHeight;
		} else if (scrollingOffset < -itemHeight / 2) {
			target = -itemHeight;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, target - scrollingOffset);
		post(animationStep);
	}
}
