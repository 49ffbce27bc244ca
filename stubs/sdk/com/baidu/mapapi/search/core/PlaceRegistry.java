// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK. The real place search and
// geocoder ask Baidu's servers; this stand-in answers from the places registered here.
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.List;

/** The places that PoiSearch and GeoCoder answer from, registered by setup code or tests. */
public class PlaceRegistry {
	private static final List<Place> places = new ArrayList<Place>();

	public static class Place {
		public final String province, city, district, street, name;
		public final double lat, lng;

		Place(String province, String city, String district, String street, String name, double lat, double lng) {
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}

		/** Address without province and city, e.g. "鼓楼区中山北路1号". */
		public String address() {
			return district + street;
		}
	}

	public static synchronized void register(String province, String city, String district, String street, String name,
			double lat, double lng) {
		places.add(new Place(province, city, district, street, name, lat, lng));
	}

	public static synchronized void clear() {
		places.clear();
	}

	public static synchronized List<Place> places() {
		return new ArrayList<Place>(places);
	}
}
