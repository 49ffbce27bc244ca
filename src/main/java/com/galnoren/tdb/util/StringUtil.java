package com.galnoren.tdb.util;

/**
 * String checks.
 */
public class StringUtil {

	/**
	 * True when the string is not null and not blank.
	 */
	public static boolean stringNotNull(String str) {
		return str != null && str.trim().length() > 0;
	}
}
