package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 系统工具类
 */
public class SysUtils {

	private static final String CN_DIGITS = "零一二两三四五六七八九";
	private static final int[] CN_VALUES = { 0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9 };

	/** Avatar colours, picked by the name. */
	private static final int[] FACE_COLORS = { 0xFF4A90D9, 0xFF50B86C, 0xFFE8943A, 0xFFD0605E, 0xFF8E6CC4, 0xFF3AAFA9 };

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * True when o is not null and its text is not blank. Any object is accepted (a String, an
	 * Editable, a view tag, a Boolean).
	 */
	public static boolean IsNotBlank(Object o) {
		return o != null && o.toString().trim().length() > 0;
	}

	/**
	 * Cuts a number's text at the first ".", so an id that went through a double ("12.0") reads
	 * "12". Null stays null.
	 */
	public static String subStr(String s) {
		if (s != null && s.contains(".")) {
			return s.substring(0, s.indexOf("."));
		}
		return s;
	}

	public static String coverDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * The distance between two "yyyy-MM-dd HH:mm:ss" times as {days, hours, minutes, seconds};
	 * hours, minutes and seconds are the remainders below the next unit.
	 */
	public static long[] getDistanceTimes(String str1, String str2) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		long diff = Math.abs(df.parse(str2).getTime() - df.parse(str1).getTime()) / 1000;
		return new long[] { diff / 86400, diff / 3600 % 24, diff / 60 % 60, diff % 60 };
	}

	public static boolean rename(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/** A random name for a new file, 32 hex characters. */
	public static String getRandomString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The app's folder under the external storage root (see Dict.FILE_PATH). */
	public static String getProjectDirectory(Context context) {
		return "com.garlalia";
	}

	/**
	 * Turns a number written in digits or Chinese numerals into an int: "15", "十五", "二十三",
	 * "三百零五". Day words count from today: 今/这 0, 明/下 1, 后 2; 天 (Sunday) is 0. Null or
	 * unknown text gives 0.
	 */
	public static int cnToInt(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		if (s.equals("今") || s.equals("这") || s.equals("天") || s.equals("日")) {
			return 0;
		}
		if (s.equals("明") || s.equals("下")) {
			return 1;
		}
		if (s.equals("后")) {
			return 2;
		}
		int total = 0, section = 0, num = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int d = CN_DIGITS.indexOf(c);
			if (c >= '0' && c <= '9') {
				num = num * 10 + (c - '0');
			} else if (d >= 0) {
				num = CN_VALUES[d];
			} else if (c == '十' || c == '百' || c == '千') {
				int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
				section += (num == 0 ? 1 : num) * unit;
				num = 0;
			} else if (c == '万') {
				total += (section + num) * 10000;
				section = 0;
				num = 0;
			}
		}
		return total + section + num;
	}

	/**
	 * Shows a round avatar with the first character of the name (the family name), for users with
	 * no head image. A blank name shows an empty circle.
	 */
	public static void setImageByLastName(String name, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		String text = name == null ? "" : name.trim();
		int size = 96;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(FACE_COLORS[(text.hashCode() & 0x7fffffff) % FACE_COLORS.length]);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		if (text.length() > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(size / 2f);
			paint.setTextAlign(Paint.Align.CENTER);
			float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(text.substring(0, 1), size / 2f, y, paint);
		}
		imageView.setImageBitmap(bitmap);
	}
}
