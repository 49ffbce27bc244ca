// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK. Reverse geocoding answers
// with the address of the nearest place registered in PlaceRegistry instead of asking Baidu.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceRegistry;

/**
 * Gives the address of the registered place nearest to a point, on the main thread. With no
 * place registered the result has error RESULT_NOT_FOUND and empty address parts.
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		PlaceRegistry.Place nearest = null;
		double best = Double.MAX_VALUE;
		for (PlaceRegistry.Place p : PlaceRegistry.places()) {
			double dLat = p.lat - option.location.latitude;
			double dLng = (p.lng - option.location.longitude) * Math.cos(Math.toRadians(option.location.latitude));
			double d = dLat * dLat + dLng * dLng;
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
		String address = "";
		if (nearest != null) {
			detail.province = nearest.province;
			detail.city = nearest.city;
			detail.district = nearest.district;
			detail.street = nearest.street;
			address = nearest.province + nearest.city + nearest.address();
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, detail, option.location);
		if (nearest == null) {
			result.error = ReverseGeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
		}
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
