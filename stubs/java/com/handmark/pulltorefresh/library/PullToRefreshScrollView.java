// Stand-in for the PullToRefresh library's scroll view (with this app's scroll-change hook): a pull-to-refresh
// wrapper whose refreshable view is a ScrollView; views declared inside it in XML are moved into the ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public interface OnScrollViewListener {
		void onScrollChanged(int x, int y, int oldx, int oldy);
	}

	private OnScrollViewListener onScrollViewListener;

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context) {
			@Override
			protected void onScrollChanged(int x, int y, int oldx, int oldy) {
				super.onScrollChanged(x, y, oldx, oldy);
				if (onScrollViewListener != null) {
					onScrollViewListener.onScrollChanged(x, y, oldx, oldy);
				}
			}
		};
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		onScrollViewListener = listener;
	}

	/** XML children come after the header, the ScrollView and the footer; a ScrollView takes one child, so several are
	 * put in a vertical LinearLayout first. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int extra = getChildCount() - 3;
		if (extra <= 0) {
			return;
		}
		View content;
		if (extra == 1) {
			content = getChildAt(3);
			removeViewAt(3);
		} else {
			LinearLayout box = new LinearLayout(getContext());
			box.setOrientation(LinearLayout.VERTICAL);
			while (getChildCount() > 3) {
				View v = getChildAt(3);
				removeViewAt(3);
				box.addView(v, v.getLayoutParams());
			}
			content = box;
		}
		getRefreshableView().addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView sv = getRefreshableView();
		View child = sv.getChildAt(0);
		return child == null || sv.getScrollY() >= child.getHeight() - sv.getHeight();
	}
}
