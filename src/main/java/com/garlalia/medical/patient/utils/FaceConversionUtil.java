package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.garlalia.medical.doctor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字中的 "[名称]" 标记换成表情图片。表情列表在 res/values/emoji.xml。
 */
public class FaceConversionUtil {

	private static final FaceConversionUtil instance = new FaceConversionUtil();

	private static final Pattern TAG = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** Side of an emoji in text, in pixels. */
	private static final int SIZE = 48;

	private String[] names;
	private int[] drawables;

	private FaceConversionUtil() {
	}

	public static FaceConversionUtil getInstance() {
		return instance;
	}

	/** The emoji tags, in panel order. */
	public synchronized String[] getNames(Context context) {
		if (names == null) {
			names = context.getResources().getStringArray(R.array.emoji_names);
			TypedArray ta = context.getResources().obtainTypedArray(R.array.emoji_drawables);
			drawables = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				drawables[i] = ta.getResourceId(i, 0);
			}
			ta.recycle();
		}
		return names;
	}

	/** The drawable of the i-th emoji. */
	public int getDrawable(Context context, int i) {
		getNames(context);
		return drawables[i];
	}

	/** The index of tag in the emoji list, or -1. */
	public int indexOf(Context context, String tag) {
		String[] all = getNames(context);
		for (int i = 0; i < all.length; i++) {
			if (all[i].equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/** text with every known "[name]" shown as its emoji; unknown tags stay as text. */
	public SpannableString getExpressionString(Context context, String text) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		Matcher m = TAG.matcher(ss);
		while (m.find()) {
			int i = indexOf(context, m.group());
			if (i >= 0) {
				ss.setSpan(imageSpan(context, i), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	/** The i-th emoji as a spannable tag, ready to insert into an EditText. */
	public SpannableString getFace(Context context, int i) {
		SpannableString ss = new SpannableString(getNames(context)[i]);
		ss.setSpan(imageSpan(context, i), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	private ImageSpan imageSpan(Context context, int i) {
		Drawable d = context.getResources().getDrawable(getDrawable(context, i));
		d.setBounds(0, 0, SIZE, SIZE);
		return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
	}
}
