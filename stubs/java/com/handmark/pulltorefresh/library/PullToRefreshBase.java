// Stand-in for the PullToRefresh library's base view: a vertical LinearLayout around a refreshable view that turns a
// drag down at the top (or up at the bottom) into a refresh, with a small header/footer text while it runs.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The library's Mode also has MANUAL_REFRESH_ONLY and the deprecated aliases
	 * PULL_DOWN_TO_REFRESH and PULL_UP_TO_REFRESH; this stub has none of them.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** How far (dp) a drag must go before letting go starts a refresh. */
	private static final int PULL_DISTANCE_DP = 48;

	private final T refreshableView;
	/**
	 * Plain text labels that are only shown or hidden; the library uses animated loading layouts
	 * and scrolls the whole view by the pull, while here the content never moves.
	 */
	private final TextView header;
	private final TextView footer;
	private final int touchSlop;
	private final float pullDistance;

	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private boolean refreshing;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;

	private float downY;
	/** PULL_FROM_START or PULL_FROM_END while a pull is being dragged, else null. */
	private Mode pulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		header = makeLabel(context);
		footer = makeLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(header);
		addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer);
		if (attrs != null) {
			// optional layout attribute ptrMode="disabled|pullFromStart|pullFromEnd|both" (needs an attr declared as string)
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("ptrMode".equals(attrs.getAttributeName(i))) {
					String v = attrs.getAttributeValue(i);
					mode = "both".equals(v) ? Mode.BOTH : "pullFromEnd".equals(v) ? Mode.PULL_FROM_END
							: "disabled".equals(v) ? Mode.DISABLED : Mode.PULL_FROM_START;
				}
			}
		}
	}

	private static TextView makeLabel(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		t.setPadding(0, pad, 0, pad);
		t.setVisibility(GONE);
		return t;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view is scrolled to its very top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view is scrolled to its very bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	/** The side of the refresh in progress (or last run): PULL_FROM_START or PULL_FROM_END. */
	public final Mode getCurrentMode() {
		return currentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	/**
	 * The library scrolls the header back out with an animation; here the labels are simply
	 * hidden.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = null;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startPullIfDragged(ev.getY());
		default:
			return pulling != null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = null;
			return mode != Mode.DISABLED && !refreshing;
		case MotionEvent.ACTION_MOVE:
			if (pulling == null) {
				startPullIfDragged(ev.getY());
			} else {
				boolean far = Math.abs(ev.getY() - downY) >= pullDistance;
				label().setText(pulling == Mode.PULL_FROM_START ? (far ? "松开刷新" : "下拉刷新")
						: (far ? "松开加载更多" : "上拉加载更多"));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling != null) {
				boolean far = ev.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(ev.getY() - downY) >= pullDistance;
				if (far) {
					startRefresh(pulling);
				} else {
					label().setVisibility(GONE);
				}
				pulling = null;
			}
			return true;
		default:
			return true;
		}
	}

	private TextView label() {
		return pulling == Mode.PULL_FROM_END ? footer : header;
	}

	private boolean startPullIfDragged(float y) {
		if (pulling == null && !refreshing) {
			float dy = y - downY;
			if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
				pulling = Mode.PULL_FROM_START;
				header.setText("下拉刷新");
				header.setVisibility(VISIBLE);
			} else if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
				pulling = Mode.PULL_FROM_END;
				footer.setText("上拉加载更多");
				footer.setVisibility(VISIBLE);
			}
		}
		return pulling != null;
	}

	private void startRefresh(Mode side) {
		refreshing = true;
		// The library already sets the current mode when a pull starts; here it changes only once
		// a refresh begins.
		currentMode = side;
		TextView t = side == Mode.PULL_FROM_START ? header : footer;
		t.setText("正在加载...");
		t.setVisibility(VISIBLE);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (side == Mode.PULL_FROM_START) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}
}
