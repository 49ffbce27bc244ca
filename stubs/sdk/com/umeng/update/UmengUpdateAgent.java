// Stand-in for the Umeng update SDK (com.umeng.update): not the real SDK. The real one asks
// Umeng's servers for a newer version; this stand-in shows nothing and only records the check.
package com.umeng.update;

import android.content.Context;

/** Update check: records the context it was asked from, shows nothing. */
public class UmengUpdateAgent {
	private static Context lastChecked;

	public static void update(Context context) {
		lastChecked = context;
	}

	/** The context of the last update check, or null before any. */
	public static Context getLastChecked() {
		return lastChecked;
	}
}
