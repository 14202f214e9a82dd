package com.elvilor.s520watch.view.date;

import com.elvilor.s520watch.utils.DateUtil;

/**
 * Tells whether a text is a date in a given pattern.
 */
public class JudgeDate {

	public static boolean isDate(String s, String pattern) {
		return DateUtil.parse(pattern, s) != null;
	}
}
