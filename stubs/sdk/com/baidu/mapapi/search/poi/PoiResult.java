// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** One page of a place search; getAllPoi() is null when nothing was found. */
public class PoiResult extends SearchResult {
	private final List<PoiInfo> pois;
	private final int totalPoiNum, totalPageNum, currentPageNum;

	PoiResult(List<PoiInfo> pois, int totalPoiNum, int totalPageNum, int currentPageNum) {
		this.pois = pois;
		this.totalPoiNum = totalPoiNum;
		this.totalPageNum = totalPageNum;
		this.currentPageNum = currentPageNum;
		if (pois == null) {
			error = ERRORNO.RESULT_NOT_FOUND;
		}
	}

	public List<PoiInfo> getAllPoi() {
		return pois;
	}

	public int getTotalPoiNum() {
		return totalPoiNum;
	}

	public int getTotalPageNum() {
		return totalPageNum;
	}

	public int getCurrentPageNum() {
		return currentPageNum;
	}
}
