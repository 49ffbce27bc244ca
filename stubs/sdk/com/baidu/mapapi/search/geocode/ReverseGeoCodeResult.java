// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the real SDK, only the members this app calls.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/** Address of a point: the full text and its parts. */
public class ReverseGeoCodeResult extends SearchResult {
	private final String address;
	private final AddressComponent detail;
	private final LatLng location;

	public static class AddressComponent {
		public String province = "";
		public String city = "";
		public String district = "";
		public String street = "";
	}

	ReverseGeoCodeResult(String address, AddressComponent detail, LatLng location) {
		this.address = address;
		this.detail = detail;
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}

	public LatLng getLocation() {
		return location;
	}
}
