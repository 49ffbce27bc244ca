// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** One place found by PoiSearch. */
public class PoiInfo {
	public String name;
	public String address;
	public String city;
	public LatLng location;
}
