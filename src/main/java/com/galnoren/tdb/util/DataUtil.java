/*
 * Stores and reads strings and ints in one private preferences file; each write is committed
 * before the method returns.
 */
package com.galnoren.tdb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences.
 */
public class DataUtil {

	private static final String NAME = "tdb_data";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// commit blocks until the value is written, so a later read on any thread sees it.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key) {
		// null when the key has never been written.
		return getPreferences(context).getString(key, null);
	}

	public static void putInteger(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * 0 when nothing is stored.
	 */
	public static int getInteger(Context context, String key) {
		return getPreferences(context).getInt(key, 0);
	}
}
