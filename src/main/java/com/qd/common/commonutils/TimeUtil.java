/*
 * Formats the current time with a pattern in the default locale and time zone, and checks whether
 * a yyyy-MM-dd string is today's date.
 */
package com.qd.common.commonutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

	public static final String dateFormatHHmmss = "HHmmss";
	public static final String dateFormatMMDD = "MMdd";
	public static final String dateFormatYMD = "yyyy-MM-dd";

	public static String getCurrentDate(String format) {
		// Creates a new formatter per call, since SimpleDateFormat instances must not be shared
		// across threads.
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
	}

	/**
	 * 当天日期 yyyy-MM-dd
	 */
	public static String getCurrentDay() {
		return getCurrentDate(dateFormatYMD);
	}

	/**
	 * day（yyyy-MM-dd）是否为今天
	 */
	public static boolean isToday(String day) {
		return getCurrentDay().equals(day);
	}
}
