/*
 * Turns "yyyy-MM-dd HH:mm" strings into short Chinese labels relative to now. A same-day time
 * gives just HH:mm; otherwise the label is yesterday, a weekday name within the past week, MM-dd
 * in the same year or the full date, with the time appended when asked. All formatters are shared
 * static SimpleDateFormat instances using the default time zone.
 */
package com.garlalia.medical.patient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateGapParser {

    /**
     * Weekday names indexed by Calendar.DAY_OF_WEEK, which runs from Sunday = 1 to Saturday = 7,
     * so slot 0 is never read.
     */
    private static final String[] CHINESE_WEEK = {"", "星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private static final String YESTERDAY = "昨天";

    private static final String THIS_WEEK = "本周";

    private static final String PRE_WEEK = "上周";

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    private static SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Throws ParseException if the text does not start with the yyyy-MM-dd HH:mm pattern.
     */
    public static Date getDate(String date) throws ParseException {
        return sdf.parse(date);
    }

    /**
     * The checks run from the narrowest range outward, so yesterday gets 昨天 rather than its
     * weekday name. For example, a message 3 days back at 14:05 with isStamp true becomes its
     * weekday name plus " 14:05". A same-day message is always just "14:05", whatever isStamp is.
     */
    public static String getGap(String date, boolean isStamp) throws ParseException {
        Date msgDate = getDate(date);
        Date today = new Date();
        String gapString;
        if (isSameDay(msgDate, today)) {
            gapString = timeFormat.format(msgDate);
        } else {
            if (isYesterday(msgDate, today)) {
                gapString = YESTERDAY;
            } else if (isOneWeek(msgDate, today)) {
                gapString = getWeek(msgDate);
            } else if (isSameYear(msgDate, today)) {
                gapString = monthDayFormat.format(msgDate);
            } else {
                gapString = yearMonthDayFormat.format(msgDate);
            }
            if (isStamp) {
                gapString += " " + timeFormat.format(msgDate);
            }
        }
        return gapString;
    }

    /**
     * Round-tripping through yyyy-MM-dd cuts both dates to midnight, so the gap counts whole days.
     * The limit is 604,800,000 ms: 6 days back (518,400,000) passes, while 7 days back equals the
     * limit and fails. The int product fits well below 2,147,483,647.
     */
    private static boolean isOneWeek(Date msgDate, Date today) throws ParseException {
        Date msg = yearMonthDayFormat.parse(yearMonthDayFormat.format(msgDate));
        Date td = yearMonthDayFormat.parse(yearMonthDayFormat.format(today));
        long msgTime = msg.getTime();
        long todayTime = td.getTime();
        return (todayTime - msgTime) < 1000 * 60 * 60 * 24 * 7;
    }

    private static boolean isSameYear(Date msgDate, Date today) {
        Calendar msgCalendar = getCalendar(msgDate);
        Calendar curCalendar = getCalendar(today);

        return msgCalendar.get(Calendar.ERA) == curCalendar.get(Calendar.ERA)
                && msgCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR);
    }

    private static boolean isPreWeek(Date msgDate, Date today) {
        Calendar msgCalendar = getCalendar(msgDate);
        Calendar curCalendar = getCalendar(today);

        return (msgCalendar.get(Calendar.ERA) == curCalendar.get(Calendar.ERA)
                && msgCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && (curCalendar.get(Calendar.WEEK_OF_YEAR) - msgCalendar.get(Calendar.WEEK_OF_YEAR)) == 1);
    }

    /**
     * getWeek reads the weekday name straight from CHINESE_WEEK using DAY_OF_WEEK.
     */
    private static String getWeek(Date d) {
        Calendar cal = getCalendar(d);
        return CHINESE_WEEK[cal.get(Calendar.DAY_OF_WEEK)];
    }

    private static boolean isSameWeek(Date msgDate, Date today) {
        Calendar msgCalendar = getCalendar(msgDate);
        Calendar curCalendar = getCalendar(today);

        return (msgCalendar.get(Calendar.ERA) == curCalendar.get(Calendar.ERA)
                && msgCalendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)
                && msgCalendar.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Steps back 86,400,000 ms from now and compares calendar days, so any time on the previous
     * date matches.
     */
    private static boolean isYesterday(Date msg, Date today) {
        return isSameDay(new Date(today.getTime() - 1000 * 60 * 60 * 24), msg);
    }

    /**
     * Compares the formatted yyyy-MM-dd strings; for digits and dashes, ignoring case changes
     * nothing.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        return yearMonthDayFormat.format(date1).equalsIgnoreCase
                (yearMonthDayFormat.format(date2));
    }

    /**
     * A Monday week start makes WEEK_OF_YEAR, as used by isPreWeek and isSameWeek, change over on
     * Mondays.
     */
    private static Calendar getCalendar(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }
}
