// Stand-in for the Umeng update SDK (com.umeng.update): not the real SDK. The real one asks
// Umeng's servers for a newer version; this stand-in does nothing visible.
package com.umeng.update;

import android.content.Context;

/** Update check: does nothing. */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
