// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK. The map renderer is not
// rebuilt: this is a plain view that holds a BaiduMap recording what the app asks of it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** A plain view standing where the map would be drawn; usable from layout XML. */
public class MapView extends View {
	private final BaiduMap map = new BaiduMap();
	private boolean zoomControls = true;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xD0));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	public boolean isZoomControlsShown() {
		return zoomControls;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
