// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A change of map status: a whole new status, or a new centre keeping the zoom. */
public class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;

	MapStatusUpdate(MapStatus status, LatLng target) {
		this.status = status;
		this.target = target;
	}

	MapStatus apply(MapStatus old) {
		return status != null ? status : new MapStatus(target, old.zoom);
	}
}
