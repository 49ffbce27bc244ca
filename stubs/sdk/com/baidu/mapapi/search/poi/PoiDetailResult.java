// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

/** Details of one place (the stand-in never asks for details, so none is delivered). */
public class PoiDetailResult extends SearchResult {
	public String getAddress() {
		return null;
	}
}
