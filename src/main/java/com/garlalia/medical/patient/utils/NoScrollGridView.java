package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that does not scroll itself: it measures all its rows at full height (see MyGridView).
 */
public class NoScrollGridView extends MyGridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
