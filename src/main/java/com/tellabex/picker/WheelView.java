package com.tellabex.picker;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel of text items: the current item sits in the highlighted middle band, and a
 * vertical drag moves the items, one index per item height.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	/** Item text size in pixels. */
	public int TEXT_SIZE;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	/** How far, in pixels, the items are dragged down from their resting place. */
	private int scrollOffset;
	private float lastY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TEXT_SIZE = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The first adapter keeps an index set before it (clamped to its range); a replacing adapter
	 * starts again at its first item.
	 */
	public void setAdapter(WheelAdapter adapter) {
		int index = this.adapter == null ? currentItem : 0;
		this.adapter = adapter;
		int count = getCount();
		currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Moves to index (wrapped when cyclic, clamped otherwise) and tells the changing listeners. */
	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0) {
			currentItem = index;
			return;
		}
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int itemHeight() {
		return Math.max(TEXT_SIZE * 2, 1);
	}

	private boolean canMove(int step) {
		int next = currentItem + step;
		return cyclic || (next >= 0 && next < getCount());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int textWidth = adapter == null ? 0 : adapter.getMaximumLength() * TEXT_SIZE;
		int w = resolveSize(textWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemH = itemHeight();
		float centerY = getHeight() / 2f;
		paint.setColor(0xFFE3EDF7);
		canvas.drawRect(0, centerY - itemH / 2f, getWidth(), centerY + itemH / 2f, paint);

		int count = getCount();
		if (count == 0) {
			return;
		}
		paint.setTextSize(TEXT_SIZE);
		float textShift = -(paint.descent() + paint.ascent()) / 2;
		int half = getHeight() / itemH / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int index = currentItem + k;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			paint.setColor(k == 0 ? 0xFF000000 : 0xFF999999);
			paint.setFakeBoldText(k == 0);
			canvas.drawText(text, getWidth() / 2f, centerY + k * itemH + scrollOffset + textShift, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += (int) (event.getY() - lastY);
			lastY = event.getY();
			int itemH = itemHeight();
			// dragging down brings the previous item into the middle, dragging up the next one
			while (scrollOffset > itemH / 2 && canMove(-1)) {
				scrollOffset -= itemH;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -itemH / 2 && canMove(1)) {
				scrollOffset += itemH;
				setCurrentItem(currentItem + 1);
			}
			scrollOffset = Math.max(-itemH / 2, Math.min(itemH / 2, scrollOffset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollOffset = 0;
			invalidate();
			return true;
		}
		return true;
	}
}
