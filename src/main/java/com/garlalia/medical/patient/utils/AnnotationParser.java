/*
 * Works out a booking date from a short Chinese phrase and strips the date words from the text.
 * parse tries four parsers in a fixed order: year, month, week, then day. The first one whose
 * pattern is found sets the Hint's time and its content. Each parser reads the Hint's raw data,
 * never the content an earlier attempt may have set. The pattern groups are read through
 * getGroupByName. When nothing matches, the content keeps the "FAIL:" prefix that parse put in
 * front of it.
 */
package com.garlalia.medical.patient.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

public class AnnotationParser {

	// 忽略大小写，多行模式
	private static int REG_OPTION = Pattern.CASE_INSENSITIVE|Pattern.MULTILINE;
				
	/**
	 * Group 1 is the whole phrase ending in 年, which is later removed from the content. Group 2 is
	 * the number or relative word that parseYear turns into a year.
	 */
	private static Pattern yearPattern  = Pattern.compile("(([一二两三四五六七八九十百千万\\d]+|明|后|大后|今)年)", REG_OPTION);
	/**
	 * Group 3 holds an optional trailing 后. Only this pattern has a third group, so only
	 * parseMonth gets a non-null "after".
	 */
	private static Pattern monthPattern = Pattern.compile("(([一二两三四五六七八九十百千万\\d]+|下|这)个?月份?(后?))", REG_OPTION);
	private static Pattern monthDayPattern = Pattern.compile("(([一二两三四五六七八九十百千万\\d]+)(?:号|日))", REG_OPTION);
	/**
	 * The number part is optional, so a bare 周 or 星期 still matches, with group 2 set to null.
	 */
	private static Pattern weekPattern = Pattern.compile("(([一二两三四五六七八九十百千万\\d]+|下|这)?个?(?:周|星期)后?)", REG_OPTION);
	/**
	 * Group 2 is one character after 周 or 星期, either a Chinese numeral, a digit from 1 to 7, or 天.
	 */
	private static Pattern weekDayPattern = Pattern.compile("((?:周|星期)([一二三四五六七1234567天]))", REG_OPTION);
	private static Pattern dayPattern = Pattern.compile("(([一二两三四五六七八九十百千万\\d]+|明|大后|后)(?:天|日)后?)", REG_OPTION);

	/**
	 * Maps a logical name to a fixed group index for every pattern. "time" is the whole phrase and
	 * "number" is the value. "after" gives group 3 when the pattern has one, and null otherwise.
	 */
	private static String getGroupByName(Matcher matcher, String name){
		if(name.equals("number")){
			return matcher.group(2);
		}else if(name.equals("time")){
			return matcher.group(1);
		}else if(name.equals("after") && matcher.groupCount() >= 3){
			return matcher.group(3);
		}
		return null;
	}
	
	private static boolean parseWeek(Hint hint) {
		String content = hint.getRawData();
		Matcher matcher = weekPattern.matcher(content);
		if(!matcher.find()){
			return false;
		}
		String weekStr = getGroupByName(matcher, "number");
		String weekTimeStr = getGroupByName(matcher, "time");	
		
		matcher = weekDayPattern.matcher(content);
		String dayStr = null;
		String dayTimeStr = "";
		if(matcher.find()){
			dayStr = getGroupByName(matcher, "number");
			dayTimeStr = getGroupByName(matcher, "time");
		}
		
		Calendar now = getNow();
		int week;
				
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so today runs from Sunday as 0 to
		// Saturday as 6. A weekday number from the text is compared on that scale.
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		int day = dayStr == null ? today : SysUtils.cnToInt(dayStr);
		// With a weekday but no week count, a later day in this week is reached directly. On a
		// Wednesday (3), 周五 gives 5 − 3, so +2 days. An earlier or equal day is moved on by
		// treating the phrase as 下 week.
		if(weekStr == null && dayStr != null){
			if(day > today){
				hint.setTime(DateUtils.addDays(now.getTime(), day - today));
				hint.setContent(content.replaceFirst(dayTimeStr,""));
				return true;
			}
			weekStr = "下";
		}
		week = SysUtils.cnToInt(weekStr);	
		// A weekday that already passed this week is pushed one week further, unless the week came
		// from 下.
		if(day < today && !weekStr.equals("下")){
			week +=1;
		}
		Date bookDate = DateUtils.addWeeks(now.getTime(), week);

		// day − today may be negative; it then moves back within the week reached by the week
		// shift.
		hint.setTime(DateUtils.addDays(bookDate, day - today));
		// The matched phrases are used as regexes. They hold only digits and Chinese characters.
		// An empty dayTimeStr leaves the content unchanged. The weekday phrase goes first, as the
		// week phrase may be its own "周".
		hint.setContent(content.replaceFirst(dayTimeStr,"").replaceFirst(weekTimeStr,""));

		return true;
	}

	private static Calendar getNow() {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		return now;
	}
	
	private static boolean parseDay(Hint hint) {

		String content = hint.getRawData();	
		
		Matcher matcher = dayPattern.matcher(content);
		if(!matcher.find()){
			return false;
		}
		
		Calendar now = getNow();
		
		String numStr = getGroupByName(matcher, "number");
		String timeStr = getGroupByName(matcher, "time");
		
		// 大后 is handled here as a fixed three days. Every other word or number goes through
		// cnToInt as a day offset.
		if(numStr.equals("大后")){
			hint.setTime(DateUtils.addDays(now.getTime(), 3));
		}else{
			hint.setTime(DateUtils.addDays(now.getTime(), SysUtils.cnToInt(numStr)));
		}
		
		hint.setContent(content.replaceFirst(timeStr,""));
		
		return true;
	}
	
	/** The day dayStr names in bookDate's month, within its length: "15号" moves a 10th by +5 days. */
	private static Date onDayOfMonth(Date bookDate, String dayStr) {
		// The clamp keeps short months in range. 31号 aimed at a 30-day month lands on the 30th
		// rather than spilling into the next month.
		Calendar book = DateUtils.toCalendar(bookDate);
		return DateUtils.addDays(bookDate, Math.min(SysUtils.cnToInt(dayStr),
				book.getActualMaximum(Calendar.DAY_OF_MONTH)) - book.get(Calendar.DAY_OF_MONTH));
	}

	private static boolean parseYear(Hint hint) {
		String content = hint.getRawData();
		Matcher matcher = yearPattern.matcher(content);
		if(!matcher.find()){
			return false;
		}
		String yearStr = getGroupByName(matcher, "number");
		String yearTimeStr = getGroupByName(matcher, "time");
		Calendar now = getNow();
		Date bookDate = now.getTime();
		matcher = monthPattern.matcher(content);
		
		String monthStr = null;
		String monthTimeStr = "";
		if(matcher.find()){
			monthStr = getGroupByName(matcher, "number");
			monthTimeStr = getGroupByName(matcher, "time");
		}else{
			monthStr = now.get(Calendar.MONTH) + 1 + "";
		}
		
		matcher = monthDayPattern.matcher(content);
		String dayStr = null;
		String dayTimeStr = "";
		if(matcher.find()){
			dayStr = getGroupByName(matcher, "number");
			dayTimeStr = getGroupByName(matcher, "time");
		}else{
			dayStr = now.get(Calendar.DAY_OF_MONTH) + "";
		}
		
		// A month or day missing from the text falls back to the current one, so 明年 alone means
		// the same date next year.
		if(yearStr.equals("大后")){
			bookDate = DateUtils.addYears(bookDate, 3);
		}else if(yearStr.matches("\\d{4}")){
			// A year in digits ("2016年") names the year itself.
			bookDate = DateUtils.addYears(bookDate, Integer.parseInt(yearStr) - now.get(Calendar.YEAR));
		}else{
			bookDate = DateUtils.addYears(bookDate, SysUtils.cnToInt(yearStr));
		}
		// The shift is target month minus the current 1-based month. In March (MONTH 2), 5月 gives
		// 5 − 2 − 1 = +2 months.
		bookDate = DateUtils.addMonths(bookDate, SysUtils.cnToInt(monthStr) - now.get(Calendar.MONTH) - 1);
		// The day is set last, after the year and month shifts, so its clamp uses the final
		// month's length.
		bookDate = onDayOfMonth(bookDate, dayStr);
		
		hint.setTime(bookDate);
		hint.setContent(content
				.replaceFirst(yearTimeStr,"")
				.replaceFirst(monthTimeStr,"")
				.replaceFirst(dayTimeStr,""));
		
		return true;
	}
	private static boolean parseMonth(Hint hint) {
		String content = hint.getRawData();
		Matcher matcher = monthPattern.matcher(content);
		if(!matcher.find()){
			return false;
		}

		Calendar now = getNow();
		Date bookDate = now.getTime();
		
		String monthStr = getGroupByName(matcher, "number");
		String monthTimeStr = getGroupByName(matcher, "time");
		String after = getGroupByName(matcher, "after");
		matcher = monthDayPattern.matcher(content);
		
		String dayStr = null;
		String dayTimeStr = "";
		if(matcher.find()){
			dayStr = getGroupByName(matcher, "number");
			dayTimeStr = getGroupByName(matcher, "time");
		}else{
			dayStr = now.get(Calendar.DAY_OF_MONTH) + "";
		}
				
		int month = SysUtils.cnToInt(monthStr);
		int nowMonth = now.get(Calendar.MONTH) + 1;
		int day = SysUtils.cnToInt(dayStr);
		int today = now.get(Calendar.DAY_OF_MONTH);
		
		// A trailing "后", "下" or "这" makes the number a relative offset, not a calendar month.
		if("后".equalsIgnoreCase(after) || "下".equalsIgnoreCase(monthStr) || "这".equals(monthStr)) {
			bookDate = DateUtils.addMonths(bookDate, month);
		}else{
			// A month earlier than now, or the current month on a day already reached, rolls to
			// next year. On June 20, 3月5号 adds 12 − 6 + 3 = 9 months. A bare 6月 also rolls,
			// because the missing day defaults to today.
			if (month < nowMonth || (month==nowMonth&&day <= today)){  // 明年
				bookDate = DateUtils.addMonths(bookDate, 12-nowMonth + month);
			} else { // 当年
				bookDate = DateUtils.addMonths(bookDate, month - nowMonth);
			}
		}
		
		// After the month shift, the day is set in the target month.
		bookDate = onDayOfMonth(bookDate, dayStr);
		
		hint.setTime(bookDate);
		hint.setContent(content.replaceFirst(monthTimeStr,"")
				.replaceFirst(dayTimeStr,""));
		
		return true;
	}
	
		
	public static Hint parse(String content) {
		
		Hint hint = new Hint();
		// Successful parsers overwrite this content, so the prefix survives only when no pattern
		// matches.
		hint.setContent("FAIL:" + content);
		hint.setRawData(content);
		
		// The order matters: parseYear also takes in month and day, and parseMonth takes in the
		// day. The first success ends the chain.
		if(parseYear(hint)){
			
		}else if(parseMonth(hint)){
			
		}else if (parseWeek(hint)){
			
		}else if(parseDay(hint)){
			
		}
		
		return hint;
	}

}
