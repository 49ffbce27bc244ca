package com.galnoren.tdb.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galnoren.tdb.model.ActionResult;

import java.util.List;
import java.util.Locale;

/**
 * Locates the device with Android's LocationManager and turns the place into province, city,
 * district and street with the Geocoder. The result always arrives later on the main thread: an
 * ActionResult whose map holds lat, lng, province, city, dis and street, or a failure.
 */
public class LocationMananger {

	private static final long TIMEOUT = 10000;

	public interface OnLocationListener {
		void onComplete(ActionResult result);
	}

	private Context context;
	private OnLocationListener listener;
	private LocationManager locationManager;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean done = false;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			geocode(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationMananger(Context context, OnLocationListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void startLocation() {
		long timeout = 0;
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			List<String> providers = locationManager.getProviders(true);
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				geocode(last);
				return;
			}
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
				timeout = TIMEOUT;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a location in time (or with no provider at all) the caller hears of a failure.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish(new ActionResult(false, "定位失败"));
			}
		}, timeout);
	}

	private void geocode(final Location location) {
		new Thread() {
			@Override
			public void run() {
				ActionResult result = new ActionResult(false, "定位失败");
				try {
					List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						result = new ActionResult(true, "");
						result.getMapList().put("lat", "" + location.getLatitude());
						result.getMapList().put("lng", "" + location.getLongitude());
						result.getMapList().put("province", address.getAdminArea());
						result.getMapList().put("city", address.getLocality());
						result.getMapList().put("dis", address.getSubLocality());
						result.getMapList().put("street", address.getThoroughfare());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ActionResult answer = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish(answer);
					}
				});
			}
		}.start();
	}

	/**
	 * Runs on the main thread; only the first result reaches the listener.
	 */
	private void finish(ActionResult result) {
		if (done) {
			return;
		}
		done = true;
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		listener.onComplete(result);
	}
}
