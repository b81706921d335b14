/*
 * Pages by scrolling its own content. onMeasure sizes each visible child to the full layout,
 * onLayout places them side by side one width apart, the touch handlers drag scrollX with the
 * finger, and on release snapToScreen starts a Scroller animation that computeScroll plays frame
 * by frame. curScreen is the page index all of these share, and onLayout uses it to restore the
 * position after a size change. onInterceptTouchEvent takes the gesture from the children once the
 * finger passes the touch slop, or at once while an animation is running.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动翻页的布局：可见的子视图各占一屏宽，依次横向排列。每次翻页都通知
 * OnViewChangeListener；在最后一页继续向左滑时通知页数（最后一页的下标加一），页面停在最后一页。
 */
public class MyScrollLayout extends ViewGroup {

	/**
	 * Pixels per second, matching computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private float lastX;
	private boolean dragging;
	private int curScreen;
	private OnViewChangeListener listener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		this.listener = listener;
	}

	/** The number of pages: the children that are not GONE. */
	private int pageCount() {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != View.GONE) {
				n++;
			}
		}
		return n;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// EXACTLY specs force each visible child to the layout's own measured width and height.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(w, h);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		// This re-aligns only when no animation is running. After a width change page 2 at width
		// 720 returns to scrollX 1440.
		if (changed && scroller.isFinished()) {
			scrollTo(curScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			// A touch during an animation starts a drag at once, so the finger catches the moving
			// page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// dx is positive when the finger moves left, which scrolls toward later pages.
			int dx = (int) (lastX - x);
			lastX = x;
			// Past either end the page follows the finger at half speed.
			int max = (pageCount() - 1) * getWidth();
			if (getScrollX() + dx < 0 || getScrollX() + dx > max) {
				dx /= 2;
			}
			scrollBy(dx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A positive velocity means the finger moved right, toward the previous page.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			int last = pageCount() - 1;
			// At least 1 so the divisions below cannot divide by zero before the first layout.
			int width = Math.max(getWidth(), 1);
			// With 3 pages of width 800, last is 2 and the threshold is 1600 + 200 = 1800.
			boolean pastEnd = getScrollX() > last * width + width / 4;
			if (velocity > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocity < -SNAP_VELOCITY && curScreen < last) {
				snapToScreen(curScreen + 1);
			} else if (curScreen == last && (velocity < -SNAP_VELOCITY || pastEnd)) {
				snapToScreen(last);
				if (listener != null) {
					// This reports the page count, last + 1. snapToScreen(last) reports nothing
					// here, because the page did not change.
					listener.OnViewChange(last + 1);
				}
			} else {
				// The nearest page is found by rounding, so scrollX 1300 at width 800 gives (1300
				// + 400) / 800 = 2.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			break;
		default:
			break;
		}
		// Every event is consumed so the rest of the gesture keeps coming here.
		return true;
	}

	/** Scrolls to page (clamped to the pages there are) and reports it if it changed. */
	private void snapToScreen(int page) {
		// With no visible pages the clamp gives max(0, -1) = 0.
		page = Math.max(0, Math.min(page, pageCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds, capped at 600, so a 200 px move
		// takes 400 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
		invalidate();
		if (page != curScreen) {
			curScreen = page;
			if (listener != null) {
				listener.OnViewChange(page);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Requesting another frame keeps the animation running until the Scroller reports it
			// has finished.
			postInvalidate();
		}
	}
}
