package com.tellabex.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows a large picture whole, scaled to fit and centred. */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
