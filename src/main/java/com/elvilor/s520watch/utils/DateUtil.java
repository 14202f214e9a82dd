/*
 * Wraps SimpleDateFormat so a null date formats as an empty string and a failed parse yields null;
 * the default patterns are to the minute and to the day.
 */
package com.elvilor.s520watch.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and parsing that never throws.
 */
public class DateUtil {

	/** Returns "" for a null date. */
	public static String format(String pattern, Date d) {
		// A new format per call, since SimpleDateFormat keeps state and is not thread-safe.
		return d == null ? "" : new SimpleDateFormat(pattern).format(d);
	}

	public static String format(Date d) {
		return format("yyyy-MM-dd HH:mm", d);
	}

	/** Returns null for null or unparsable input. */
	public static Date parse(String pattern, String s) {
		try {
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static String getCurrentDateString() {
		return getDateString(new Date());
	}

	public static String getDateString(Date d) {
		return format("yyyy-MM-dd", d);
	}
}
