/*
 * Reports whether external storage is currently mounted.
 */
package com.galnoren.tdb.util;

import android.os.Environment;

/**
 * Storage checks for pictures.
 */
public class ImageTools {

	public static boolean checkSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
