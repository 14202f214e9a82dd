package com.elvilor.s520watch.utils;

/**
 * Null-tolerant string helpers: full-width to half-width conversion and truncation.
 */
public class StringUtil {

	/** Turns full-width characters into their half-width forms. */
	public static String qj2bj(String s) {
		if (s == null) {
			return null;
		}
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				// Full-width U+FF01–U+FF5E sit 0xFEE0 above ASCII U+0021–U+007E, so full-width A
				// (U+FF21) becomes A (U+0041).
				c[i] -= 0xFEE0;
			}
		}
		return new String(c);
	}

	/** Cuts s to at most maxLen characters. */
	public static String subStr(String s, int maxLen) {
		return s == null || s.length() <= maxLen ? s : s.substring(0, maxLen);
	}
}
