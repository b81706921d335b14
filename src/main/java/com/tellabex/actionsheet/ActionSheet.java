/*
 * Builds the whole sheet in the private constructor from the Builder's fields, and Builder.show()
 * makes a new sheet and shows it, so each call gives a fresh dialog. All buttons share one click
 * handler, which reads the button's index from its tag. The mCancel flag carries the outcome from
 * the click to the dismiss listener, which reports it through onDismiss.
 */
package com.tellabex.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A panel of buttons at the bottom of the screen: the other buttons (index 0..n-1) and a cancel
 * button below them. Built with createBuilder(...)....show().
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private final ActionSheetListener mListener;
	/**
	 * Stays true for the cancel button, the back key and a touch outside. Only an other-button
	 * click clears it, and it does so before dismiss(), so onDismiss then sees false.
	 */
	private boolean mCancel = true;

	private ActionSheet(Builder b) {
		super(b.mContext);
		mListener = b.mListener;
		// Must run before setContentView, because Android rejects window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(b.mCancelableOnTouchOutside);

		LinearLayout panel = new LinearLayout(b.mContext);
		panel.setOrientation(LinearLayout.VERTICAL);
		// This grey shows through the white buttons' top margins as thin separators.
		panel.setBackgroundColor(0xFFEEEEEE);
		for (int i = 0; i < b.mOtherTitles.length; i++) {
			panel.addView(button(b.mOtherTitles[i], i, 0xFF007AFF));
		}
		panel.addView(button(b.mCancelTitle, -1, 0xFFFF3B30));
		setContentView(panel);

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onDismiss(ActionSheet.this, mCancel);
				}
			}
		});
	}

	private Button button(String title, int index, int textColor) {
		Button btn = new Button(getContext());
		btn.setText(title);
		btn.setTextColor(textColor);
		btn.setBackgroundColor(0xFFFFFFFF);
		// The tag carries the button's index, and the cancel button gets -1, so onClick can tell
		// the two kinds apart.
		btn.setTag(index);
		btn.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The margins are in dp: 1 dp between buttons and 8 dp above cancel. At density 2 that
		// gives 2 px and 16 px.
		lp.topMargin = (int) ((index == -1 ? 8 : 1) * getContext().getResources().getDisplayMetrics().density);
		btn.setLayoutParams(lp);
		return btn;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (index >= 0) {
			mCancel = false;
			if (mListener != null) {
				// The listener hears the click before dismiss() fires onDismiss.
				mListener.onOtherButtonClick(this, index);
			}
		}
		dismiss();
	}

	/** The sheet is a dialog over the activity, so the fragment manager is not needed. */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context mContext;
		private String mCancelTitle = "取消";
		private String[] mOtherTitles = {};
		/**
		 * False by default, so a touch outside leaves the sheet open unless the caller sets it.
		 */
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet(this);
			sheet.show();
			return sheet;
		}
	}
}
