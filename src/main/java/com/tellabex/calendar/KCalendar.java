/*
 * Builds the grid in code once, in the constructor, and then reuses its 42 cells. render()
 * rewrites every cell's day number, colour, background and dot from calendarYear, calendarMonth
 * and the two date maps. Every method that changes the month or the maps calls render() again.
 * dates[] keeps the date behind each cell so that a click can report it. Clicks go to the click
 * listener with row, column and date, and month changes made through showCalendar go to the
 * date-changed listener.
 */
package com.tellabex.calendar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A month page: a week header (Sunday first) above 6 rows of 7 days. Days of the neighbouring
 * months fill the first and last rows in grey. Dates are "yyyy-MM-dd"; months are 1-based.
 */
public class KCalendar extends LinearLayout {

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int MARK_COLOR = 0xFFF27474;

	/**
	 * Both arrays are indexed row * 7 + col, so cells[i] always shows dates[i]. 42 cells fit any
	 * month, because at most 6 leading days plus 31 days makes 37.
	 */
	private final TextView[] cells = new TextView[42];
	private final String[] dates = new String[42];
	/** date -> dot colour */
	private final Map<String, Integer> marks = new HashMap<String, Integer>();
	/** date -> background drawable */
	private final Map<String, Integer> bgColors = new HashMap<String, Integer>();
	/**
	 * calendarMonth runs 1..12 while Calendar.MONTH starts at 0, so the constructor and render()
	 * convert with +1 and -1.
	 */
	private int calendarYear;
	private int calendarMonth;
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		addView(row(WEEK, 0xFF666666, (int) (28 * density)));
		for (int r = 0; r < 6; r++) {
			LinearLayout line = row(new String[7], 0, (int) (40 * density));
			for (int c = 0; c < 7; c++) {
				// Final copies of the loop counters for the listener. It reads dates[] at click
				// time, so it reports the date currently shown, which may be a neighbouring
				// month's day.
				final int row = r, col = c;
				TextView cell = (TextView) line.getChildAt(c);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onCalendarClickListener != null) {
							onCalendarClickListener.onCalendarClick(row, col, dates[row * 7 + col]);
						}
					}
				});
				cells[r * 7 + c] = cell;
			}
			addView(line);
		}
		Calendar today = Calendar.getInstance(Locale.CHINA);
		calendarYear = today.get(Calendar.YEAR);
		calendarMonth = today.get(Calendar.MONTH) + 1;
		render();
	}

	private LinearLayout row(String[] texts, int color, int height) {
		LinearLayout line = new LinearLayout(getContext());
		line.setOrientation(HORIZONTAL);
		for (String text : texts) {
			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setText(text);
			// Color 0 keeps the TextView's default colour; the day rows pass 0 and get their
			// colour in render().
			if (color != 0) {
				tv.setTextColor(color);
			}
			// Width 0 with weight 1 shares the row's width equally among its 7 cells.
			line.addView(tv, new LinearLayout.LayoutParams(0, height, 1));
		}
		return line;
	}

	/** Fills the grid for calendarYear / calendarMonth. */
	private void render() {
		Calendar day = Calendar.getInstance(Locale.CHINA);
		// clear() drops the time of day and other leftover fields, so set() yields exactly the
		// first of the month.
		day.clear();
		day.set(calendarYear, calendarMonth - 1, 1);
		// Steps back to the Sunday on or before the 1st, since DAY_OF_WEEK counts Sunday as 1. A
		// month starting on a Wednesday (4) moves back 3 days, and one starting on a Sunday stays
		// put.
		day.add(Calendar.DAY_OF_MONTH, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		int dot = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < 42; i++) {
			// Locale.US keeps the digits ASCII, so the strings match the "yyyy-MM-dd" keys callers
			// put into marks and bgColors.
			String date = String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
					day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
			dates[i] = date;
			TextView cell = cells[i];
			cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			cell.setTextColor(day.get(Calendar.MONTH) + 1 == calendarMonth ? 0xFF333333 : 0xFFBBBBBB);
			Integer bg = bgColors.get(date);
			if (bg != null) {
				cell.setBackgroundResource(bg);
			} else {
				// Cells are reused from month to month, so a day without an entry must drop any
				// background left by an earlier render.
				cell.setBackground(null);
			}
			Integer mark = marks.get(date);
			GradientDrawable circle = null;
			if (mark != null) {
				circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(mark);
				// setCompoundDrawables uses the drawable's own bounds, so without setBounds the
				// dot would have no size. Passing null removes a dot from an earlier month.
				circle.setBounds(0, 0, dot, dot);
			}
			cell.setCompoundDrawables(null, null, null, circle);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	/** Shows the month (1-based) and tells the date-changed listener. */
	public void showCalendar(int year, int month) {
		// Normalises months outside 1..12. Month 0 of year Y gives month 12 of Y-1, because
		// floorDiv(-1, 12) is -1 and floorMod is 11. Month 13 gives month 1 of Y+1.
		calendarYear = year + Math.floorDiv(month - 1, 12);
		calendarMonth = Math.floorMod(month - 1, 12) + 1;
		render();
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(calendarYear, calendarMonth);
		}
	}

	public void lastMonth() {
		showCalendar(calendarYear, calendarMonth - 1);
	}

	public void nextMonth() {
		showCalendar(calendarYear, calendarMonth + 1);
	}

	/** Puts a dot under each of the days; color 0 gives the default red dot. */
	public void addMarks(List<String> dateList, int color) {
		for (String date : dateList) {
			// A date marked again gets the new colour; nothing here ever removes a mark.
			marks.put(date, color == 0 ? MARK_COLOR : color);
		}
		render();
	}

	/** Gives the day the drawable as its background. */
	public void setCalendarDayBgColor(String date, int drawableRes) {
		// The value is a drawable resource id, which render() passes to setBackgroundResource.
		bgColors.put(date, drawableRes);
		render();
	}

	public void removeAllBgColor() {
		bgColors.clear();
		render();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		onCalendarDateChangedListener = listener;
	}
}
