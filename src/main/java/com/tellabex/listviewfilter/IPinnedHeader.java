/*
 * Pinned-header contract: a state constant per position, and setting up the header view with an
 * alpha.
 */
package com.tellabex.listviewfilter;

import android.view.View;

public interface IPinnedHeader {

	int PINNED_HEADER_GONE = 0;
	int PINNED_HEADER_VISIBLE = 1;
	int PINNED_HEADER_PUSHED_UP = 2;

	int getPinnedHeaderState(int position);

	// 不需要考虑该View的GONE情况
	void configurePinnedHeader(View v, int alpha);
}
