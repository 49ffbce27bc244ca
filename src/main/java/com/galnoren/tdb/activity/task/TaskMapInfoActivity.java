/*
 * Shows a task's address and, when the extras carry coordinates that can be parsed, centres the
 * map on them and shows a popup bubble there with the task name. onCreate parses lat and lng,
 * animates the map to that point and passes it, or null, to initView. The lifecycle methods
 * forward onResume, onPause and onDestroy to the MapView.
 */
package com.galnoren.tdb.activity.task;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

/**
 * 任务地址信息
 */
public class TaskMapInfoActivity extends BaseActivity {
	
	MapView mMapView = null;
    BaiduMap mBaidumap = null;
    
    TextView txtDesc,txtLat,txtLng;
    
	/**
	 * Only lat and lng are assigned here, set as text from the parsed point in initView.
	 */
	String province, city, dis, street, lat, lng;
	
	private InfoWindow mInfoWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_map_info);
		
		txtDesc = getTextView(R.id.txtDesc);
		txtLat = getTextView(R.id.txtLat);
		txtLng = getTextView(R.id.txtLng);
		
		mMapView = (MapView) findViewById(R.id.map);
		mBaidumap = mMapView.getMap();

		// If lat or lng is missing or non-numeric, the map is not re-centred and cenpt is passed
		// on as null: only the address is shown.
		LatLng cenpt = null;
		try {
			cenpt = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),Double.parseDouble(getIntent().getStringExtra("lng")));
			
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(cenpt);
			mBaidumap.animateMapStatus(msu);
		} catch (Exception e) {
		}
		
		initView(cenpt);
		
	}
	
	/**
	 * 显示任务位置及地址
	 */
	private void initView(LatLng cenpt){
	
		// 地图自定义浮层
		Button button = new Button(getApplicationContext());
		// The button is never added to a layout; it is drawn into a bitmap that becomes the info
		// window's content.
		button.setBackgroundResource(R.drawable.popup);
		button.setText(getIntent().getStringExtra("name"));
		button.setGravity(Gravity.CENTER);
		button.setTextColor(getResources().getColor(R.color.black_text));
		
		// The four parts are joined with no separators, and a missing part appears as the text
		// "null".
		txtDesc.setText(getIntent().getStringExtra("province") + getIntent().getStringExtra("city") + getIntent().getStringExtra("dis")
				+ getIntent().getStringExtra("street") );
		if(cenpt == null){
			return;
		}
		// The X label shows latitude and the Y label shows longitude.
		txtLat.setText("X:"+cenpt.latitude);
		txtLng.setText("Y:"+cenpt.longitude);
		lat = cenpt.latitude+"";
		lng = cenpt.longitude+"";
		        
		// The bubble is anchored at cenpt and shifted by a y offset of -47, and no click listener
		// is attached.
		mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), cenpt, -47, null);
		mBaidumap.showInfoWindow(mInfoWindow);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The MapView is destroyed before the activity's own onDestroy runs.
		mMapView.onDestroy();
		super.onDestroy();
	}
}
