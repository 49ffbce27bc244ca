// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK. Place search answers from
// the places registered in PlaceRegistry instead of Baidu's servers.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceRegistry;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the registered places of a city whose name or address holds the keyword, one page at a
 * time, and delivers the PoiResult to the listener on the main thread.
 */
public class PoiSearch {
	private OnGetPoiSearchResultListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		String keyword = option.keyword == null ? "" : option.keyword.trim();
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		if (keyword.length() > 0) {
			for (PlaceRegistry.Place p : PlaceRegistry.places()) {
				if (sameCity(p.city, option.city) && (p.name.contains(keyword) || p.address().contains(keyword))) {
					PoiInfo info = new PoiInfo();
					info.name = p.name;
					info.address = p.address();
					info.city = p.city;
					info.location = new LatLng(p.lat, p.lng);
					found.add(info);
				}
			}
		}
		int size = option.pageCapacity > 0 ? option.pageCapacity : 10;
		int pages = (found.size() + size - 1) / size;
		int from = option.pageNum * size;
		List<PoiInfo> page = null;
		if (option.pageNum >= 0 && from < found.size()) {
			page = new ArrayList<PoiInfo>(found.subList(from, Math.min(from + size, found.size())));
		}
		final PoiResult result = new PoiResult(page, found.size(), pages, option.pageNum);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	/** "徐州市" and "徐州" name the same city. */
	private static boolean sameCity(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		return a.replaceAll("市$", "").equals(b.replaceAll("市$", ""));
	}

	public void destroy() {
		listener = null;
	}
}
