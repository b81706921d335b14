/*
 * Keeps the texts and button state in fields so the setters work even before the dialog is shown.
 * The views exist only after onCreate, which runs on the first show and ends by calling refresh()
 * to copy the fields in. Each setter stores its value and calls refresh(), which does nothing
 * until the views have been found. The type is fixed at construction and decides the mark, the
 * spinner and whether the buttons show.
 */
package com.tellabex.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellabex.R;

/**
 * A small alert dialog: a coloured mark per type (red error, green success, orange warning),
 * a spinner for progress, a title, an optional content line, and confirm / cancel buttons.
 * Types: 0 normal, 1 error, 2 success, 3 warning, 5 progress (no buttons).
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	/**
	 * Type 0, used by the one-argument constructor, matches none of these constants. Its mark gets
	 * no colour, and onCreate leaves the mark as the layout defines it.
	 */
	public static final int WARNING_TYPE = 3;
	public static final int PROGRESS_TYPE = 5;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;

	private final int mType;
	private String mTitleText;
	private String mContentText;
	private String mConfirmText = "确定";
	private String mCancelText = "取消";
	private boolean mShowCancel;
	private OnSweetClickListener mConfirmListener;

	private TextView mTitleView;
	private TextView mContentView;
	private Button mConfirmButton;
	private Button mCancelButton;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	public SweetAlertDialog(Context context) {
		this(context, 0);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		mType = alertType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tellabex_sweet_alert);
		mTitleView = (TextView) findViewById(R.id.tellabex_sweet_title);
		mContentView = (TextView) findViewById(R.id.tellabex_sweet_content);
		mConfirmButton = (Button) findViewById(R.id.tellabex_sweet_confirm);
		mCancelButton = (Button) findViewById(R.id.tellabex_sweet_cancel);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		TextView mark = (TextView) findViewById(R.id.tellabex_sweet_mark);
		int color = 0;
		if (mType == ERROR_TYPE) {
			color = 0xFFF27474;
			mark.setText("✕");
		} else if (mType == SUCCESS_TYPE) {
			color = 0xFFA5DC86;
			mark.setText("✓");
		} else if (mType == WARNING_TYPE) {
			color = 0xFFF8BB86;
			mark.setText("!");
		}
		if (color != 0) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(color);
			mark.setBackground(circle);
			mark.setVisibility(View.VISIBLE);
		}
		if (mType == PROGRESS_TYPE) {
			findViewById(R.id.tellabex_sweet_progress).setVisibility(View.VISIBLE);
		}
		// Applies any texts and flags set before the dialog was shown.
		refresh();
	}

	/** Copies the texts and button state into the views once they exist. */
	private void refresh() {
		// The views are still null before onCreate, and the fields alone keep the values until
		// then.
		if (mTitleView == null) {
			return;
		}
		mTitleView.setText(mTitleText);
		mContentView.setText(mContentText);
		// Only null hides the content line; an empty string keeps it visible with no text.
		mContentView.setVisibility(mContentText == null ? View.GONE : View.VISIBLE);
		mConfirmButton.setText(mConfirmText);
		// Progress dialogs hide both buttons whatever the cancel flag says, so they must be closed
		// from code or by cancelling the dialog.
		mConfirmButton.setVisibility(mType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
		mCancelButton.setText(mCancelText);
		mCancelButton.setVisibility(mShowCancel && mType != PROGRESS_TYPE ? View.VISIBLE : View.GONE);
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleText = text;
		refresh();
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		mContentText = text;
		refresh();
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmText = text;
		refresh();
		return this;
	}

	/** Giving the cancel button a text also shows it. */
	public SweetAlertDialog setCancelText(String text) {
		mCancelText = text;
		// Passing null hides the button again.
		mShowCancel = text != null;
		refresh();
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean show) {
		mShowCancel = show;
		refresh();
		return this;
	}

	/** Without a listener (or with null) the confirm button just dismisses the dialog. */
	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		// The listener is read at click time, so no refresh() is needed and it can change while
		// the dialog is showing.
		mConfirmListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		// A confirm listener replaces the dismiss, and the dialog stays open unless the listener
		// closes it. The cancel button, and confirm without a listener, go to dismiss().
		if (v == mConfirmButton && mConfirmListener != null) {
			mConfirmListener.onClick(this);
		} else {
			dismiss();
		}
	}
}
