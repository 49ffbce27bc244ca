/*
 * Lets the user pick a task location on a Baidu map. A map tap or POI tap stores the point, drops
 * a marker and starts a reverse geocode, whose callback fills the province, city, district, street
 * and full address. submit returns these with lat and lng under result code 100, but only once
 * both a point and an address exist.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.util.StringUtil;
import com.nortavo.tdb.app.R;

/**
 * 地图选点：点击地图取点，反向地理编码得到地址，确定后按 SelectAddressActivity 的方式返回。
 */
public class SetLocationActivity extends BaseActivity {

	MapView mMapView;
	GeoCoder mSearch;
	/**
	 * These hold the last tapped point as text and its reverse-geocoded address; all stay null
	 * until the first tap.
	 */
	String lat, lng, province, city, dis, street, desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_set_location);

		mMapView = (MapView) findViewById(R.id.map);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {}

			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();
				province = detail.province;
				city = detail.city;
				dis = detail.district;
				street = detail.street;
				desc = result.getAddress();
				setTextView(R.id.txtMapDesc, desc);
			}
		});

		mMapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			public void onMapClick(LatLng point) {
				lat = point.latitude + "";
				lng = point.longitude + "";
				// desc is cleared so submit refuses until the address for this new point arrives.
				desc = null;
				setTextView(R.id.txtMapDesc, "正在获取地址信息...");
				// Clearing first keeps a single marker on the map.
				mMapView.getMap().clear();
				mMapView.getMap().addOverlay(new MarkerOptions().position(point)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_geo)).zIndex(5));
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
			}

			public boolean onMapPoiClick(MapPoi poi) {
				// A POI tap is handled as a map tap at its position; returning true marks it
				// consumed.
				onMapClick(poi.getPosition());
				return true;
			}
		});
	}

	public void submit(View view) {
		if (!StringUtil.stringNotNull(lat)) {
			showTip("请在地图上点击选择任务地点");
			return;
		}
		if (!StringUtil.stringNotNull(desc)) {
			showTip("未能获取该地点的地址，请重新选择");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("street", street);
		intent.putExtra("dis", dis);
		intent.putExtra("desc", desc);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		setResult(100, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view needs these lifecycle calls forwarded to resume and pause its drawing.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The geocoder and map view are released before super.onDestroy.
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}
}
