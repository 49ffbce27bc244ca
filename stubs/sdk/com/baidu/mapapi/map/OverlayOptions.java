// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.map;

/** Base of what can be added to the map with BaiduMap.addOverlay. */
public abstract class OverlayOptions {
}
