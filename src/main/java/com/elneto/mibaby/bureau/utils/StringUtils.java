/*
 * Formats dates for lists relative to now, in the device time zone. Both public methods compare
 * calendar days through daysBefore, which measures from midnight to midnight. friendly_time3 falls
 * back to classNoticeTime once its minute and hour forms no longer apply.
 */
package com.elneto.mibaby.bureau.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * String checks and the relative times shown in lists.
 */
public class StringUtils {

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Calendar days from the day of date to today: 0 today, 1 yesterday, negative in the future.
	 */
	private static int daysBefore(Date date) {
		// Rounding absorbs days of 23 or 25 hours at daylight-saving changes, where the midnight
		// difference is not a whole multiple of 86400000.
		return (int) Math.round((midnight(new Date()) - midnight(date)) / 86400000.0);
	}

	private static long midnight(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static boolean sameYear(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Notice time: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" earlier this year,
	 * "yyyy-MM-dd" before that. null gives "".
	 */
	public static String classNoticeTime(Date date) {
		if (date == null)
			return "";
		int days = daysBefore(date);
		if (days == 0)
			return format("HH:mm", date);
		if (days == 1)
			return "昨天 " + format("HH:mm", date);
		if (sameYear(date))
			return format("MM-dd HH:mm", date);
		return format("yyyy-MM-dd", date);
	}

	/**
	 * Message time: "刚刚" under a minute ago, "N分钟前" under an hour, "N小时前" earlier today,
	 * "昨天 HH:mm", "前天 HH:mm", then as classNoticeTime. null gives "".
	 */
	public static String friendly_time3(Date date) {
		if (date == null)
			return "";
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		// Future dates give negative minutes and so also show "刚刚".
		if (minutes < 1)
			return "刚刚";
		int days = daysBefore(date);
		// Minutes are checked before days, so a message sent at 23:50 and seen at 00:10 shows
		// "20分钟前", not yesterday.
		if (minutes < 60)
			return minutes + "分钟前";
		// Elapsed hours, truncated: 5 h 59 min ago today gives "5小时前".
		if (days == 0)
			return (minutes / 60) + "小时前";
		// One day back is not tested here; classNoticeTime gives the same "昨天 HH:mm".
		if (days == 2)
			return "前天 " + format("HH:mm", date);
		return classNoticeTime(date);
	}
}
