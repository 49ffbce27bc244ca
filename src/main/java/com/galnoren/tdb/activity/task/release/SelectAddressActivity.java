/*
 * Lets the user search places by keyword within a city through Baidu POI search, lists the hits
 * page by page, and returns the tapped place's coordinates and address parts to the caller. Typing
 * restarts the search at page 0, a tap on the footer asks for the next page, and each batch of
 * results is appended to dataList, which backs the adapter. A row tap stores lat, lng and desc,
 * starts a reverse geocode and runs GetLocationDataTask. That task waits on isGetAddring until the
 * geocoder listener has filled province, city, dis and street, then sets result 100 with all seven
 * values and finishes.
 */
package com.galnoren.tdb.activity.task.release;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择地址
 *
 */
public class SelectAddressActivity extends BaseActivity {
	/**
	 * Row maps keyed name, address, lat and lng, all strings; the adapter reads this same list, so
	 * every change is followed by notifyDataSetChanged.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	View footView;
	ListView listView;
	LoadAndResultView loadAndResultView = null;

	/**
	 * 编码搜索
	 */
	GeoCoder mSearch = null;

	/**
	 * province and city start from SysConstant and are replaced by the reverse geocode; dis and
	 * street stay null unless the geocode returns address detail.
	 */
	String city;
	String province;
	String dis;
	String street;
	String lat;
	String lng;
	String desc;
	/**
	 * True while a reverse geocode is pending. GetLocationDataTask waits on it and returns only
	 * after the result listener clears it. Volatile, so the waiting thread sees the change.
	 */
	volatile boolean isGetAddring = false;
	
	EditText txtSearchText;
	PoiSearch mPoiSearch;
	/**
	 * Zero-based page of the POI search: reset to 0 on each text change, raised by one per footer
	 * tap.
	 */
	int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.task_release_select_address);

		this.province = SysConstant.selectProvince;
		this.city = SysConstant.selectCity;

		listView = (ListView) this.findViewById(R.id.listView);
		
		footView = this.getLayoutInflater().inflate(R.layout.public_text_base_render, null);
		// The click handler is attached in getView with the row's position, so a tap reads the map
		// at that index of dataList.
		adapter = new SimpleAdapter(this, dataList, R.layout.task_release_select_address_list_render, new String[] { "name", "address" }, new int[] { R.id.txtName, R.id.txtDesc }) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clickedView) {
						Map<String, String> map = dataList.get(position);
						
						// lat and lng were written from doubles in onGetPoiResult, so parsing them
						// gives back the same location.
						LatLng oldll = new LatLng(Double.parseDouble(map.get("lat")), Double.parseDouble(map.get("lng")));
						mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(oldll));
						isGetAddring = true;
						
						lat = map.get("lat");
						lng = map.get("lng");
						desc = map.get("address");
						
						GetLocationDataTask task = new GetLocationDataTask();
						showWaitTranslate("\u6b63\u5728\u83b7\u53d6\u5730\u5740\u4fe1\u606f...", task);
						task.execute();
					}
				});
				return view;
			}
		};

		setFootText("\u8f93\u5165\u5730\u70b9\u540d\u79f0\u68c0\u7d22");
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
		
		loadAndResultView = (LoadAndResultView) this.findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "\u6b63\u5728\u67e5\u8be2...", this.listView);
		
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			// Only reverseGeoCode is called in this class, so this forward-geocode callback has
			// nothing to do.
			public void onGetGeoCodeResult(GeoCodeResult result) {}

			// Runs once per reverse geocode. The flag is cleared only after all four address
			// fields are assigned, so the waiting task never reads a partly filled address. A
			// failed geocode has no address detail and keeps the fields as they were.
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();
				if (detail != null) {
					province = detail.province;
					city = detail.city;
					dis = detail.district;
					street = detail.street;
				}
				
				isGetAddring = false;
			}
		});

		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
		
		this.txtSearchText = (EditText) this.findViewById(R.id.txtSearchText);
		this.txtSearchText.addTextChangedListener(new TextWatcher() {
			// Every edit, even one character, drops the shown rows and searches again from page 0
			// with the whole current text.
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				dataList.clear();
				adapter.notifyDataSetChanged();
				pageIndex = 0;
				search();
				loadAndResultView.showAndStart();
				setFootText("\u6b63\u5728\u52a0\u8f7d...");
			}
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			public void afterTextChanged(Editable editable) {}
		});
		
		footView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				// With 15 results per page, pageIndex 2 asks for results 31 to 45, which are
				// appended below the rows already shown.
				pageIndex++;
				search();
				setFootText("\u6b63\u5728\u52a0\u8f7d...");
			}
		});
		// setOnClickListener makes a view clickable, so the footer is disabled after it; it
		// becomes clickable once the first non-empty page arrives.
		footView.setClickable(false);
	}

	/**
	 * Sends an asynchronous city search for the current text and pageIndex; results arrive in
	 * poiListener. If StringUtil.stringNotNull rejects city, a fixed city name is used. An
	 * exception here hides the loading view and shows a failure message in the list's place.
	 */
	public void search() {
		try {
			PoiCitySearchOption searchOption = new PoiCitySearchOption();
			searchOption.city(StringUtil.stringNotNull(city) ? city : "\u5f90\u5dde\u5e02");
			searchOption.keyword(txtSearchText.getText().toString());
			searchOption.pageNum(pageIndex);
			searchOption.pageCapacity(15);
			
			mPoiSearch.searchInCity(searchOption);
		}catch(Exception e){
			e.printStackTrace();
			
			this.showTip("\u68c0\u7d22\u5931\u8d25");
			loadAndResultView.hideAndStop();
			loadAndResultView.showNoneResult("\u68c0\u7d22\u5931\u8d25");
		}
	}

	/* 查看POI搜索结果 */
	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
		// An empty or missing result shows the no-result message and leaves the footer text and
		// earlier rows as they were.
		public void onGetPoiResult(PoiResult result) {
			loadAndResultView.hideAndStop();
			
			if (result == null || result.getAllPoi() == null || result.getAllPoi().size() == 0) {
				loadAndResultView.showNoneResult("\u6ca1\u6709\u627e\u5230\u5730\u70b9");
			} else {
				for (int i = 0; i < result.getAllPoi().size(); i ++) {
					PoiInfo info = result.getAllPoi().get(i);
					
					LatLng ll = new LatLng(info.location.latitude,info.location.longitude);
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("address", info.address);
					map.put("name", info.name);
					map.put("lat", info.location.latitude + "");
					map.put("lng", info.location.longitude + "");
					dataList.add(map);
				}
				
				setFootText("\u52a0\u8f7d\u66f4\u591a");
				footView.setClickable(true);
				adapter.notifyDataSetChanged();
			}
		}

		public void onGetPoiDetailResult(PoiDetailResult pdr) {
			System.out.println(pdr.getAddress());
		}
	};
	
	public void changeDitu(View view){
		setResult(1000);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		mSearch.destroy();
		mPoiSearch.destroy();
		// A pending geocode no longer answers, so the waiting task is let go.
		isGetAddring = false;
		super.onDestroy();
	}

	private void setFootText(String text){
		this.setTextView(R.id.txtRender, text, footView);
	}
	
	/**
	 * doInBackground polls isGetAddring every 500 ms, so the hand-off can lag the geocode by up to
	 * half a second; onPostExecute then returns the fields as string extras.
	 */
	class GetLocationDataTask extends AsyncTask {
		// 等待反向地理编码结果返回
		public String doInBackground(String[] params) {
			// Interruptions are swallowed, so the loop ends only when the geocode listener or
			// onDestroy clears the flag.
			while (isGetAddring) {
				try {
					Thread.sleep(500);
				} catch(Exception e) {}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			hideWait();
			
			Intent intent =new Intent();
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("street", street);
			intent.putExtra("dis", dis);
			intent.putExtra("desc", desc);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			
			// Result code 100 marks a chosen place, unlike the 1000 sent by changeDitu without
			// extras.
			SelectAddressActivity.this.setResult(100, intent);
			SelectAddressActivity.this.finish();
		}
	}
}
