/*
 * Reads the width and height in pixels once, at construction, from the activity's display metrics.
 * A later rotation does not update them.
 */
package com.tellabex.picker;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Screen size in pixels. */
public class ScreenInfo {

	private final int width;
	private final int height;

	public ScreenInfo(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
