// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.map;

import android.view.View;

/** An image for the map: a drawable resource id or a view. */
public class BitmapDescriptor {
	private final int resourceId;
	private final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	public int getResourceId() {
		return resourceId;
	}

	public View getView() {
		return view;
	}
}
