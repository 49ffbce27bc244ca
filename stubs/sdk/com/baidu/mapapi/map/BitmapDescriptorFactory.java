// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.map;

import android.view.View;

/** Makes BitmapDescriptors. */
public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(0, view);
	}
}
