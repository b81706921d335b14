/*
 * Draws a vertical column of 27 labels, A to Z then #, in equal-height cells and turns a touch
 * position into a label index. A press or slide calls onTouchAssortListener only when the index
 * changes; lifting or cancelling clears the selection and calls onTouchAssortUP. The listener is
 * optional.
 */
package com.garlalia.medical.patient.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条: the letters A-Z and # drawn top to bottom. Touching or sliding over it reports the
 * letter under the finger (once per change of letter); lifting the finger reports onTouchAssortUP.
 */
public class AssortView extends View {

	public interface OnTouchAssortListener {
		void onTouchAssortListener(String letter);

		void onTouchAssortUP();
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Index of the letter under the finger, -1 when not touched. */
	private int selectIndex = -1;

	private OnTouchAssortListener onTouch;

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener onTouch) {
		this.onTouch = onTouch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (selectIndex != -1) {
			// A translucent dark background is drawn only while a finger is down.
			canvas.drawColor(0x33000000);
		}
		float cell = getHeight() / (float) LETTERS.length;
		// Text size is 80% of the smaller of cell height and view width, so labels fit a short or
		// a narrow view.
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == selectIndex ? 0xFF1E88E5 : 0xFF616161);
			// The baseline centres the text in cell i roughly: the cell top plus half of cell
			// height and text size, raised by half the descent.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2f - paint.descent() / 2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Y maps to a cell and is clamped, so dragging above or below the view reports "A" or "#":
		// with height 540 each cell is 20 px and y=65 gives index 3, "D".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != selectIndex) {
				selectIndex = index;
				if (onTouch != null) {
					onTouch.onTouchAssortListener(LETTERS[index]);
				}
				invalidate();
			}
			// Returning true for down keeps the following move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selectIndex = -1;
			if (onTouch != null) {
				onTouch.onTouchAssortUP();
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
