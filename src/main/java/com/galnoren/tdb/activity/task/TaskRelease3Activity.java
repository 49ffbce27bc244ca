/*
 * Third step of the posting flow: it takes every value from the previous step as string extras,
 * lets the user choose the work location, shows it on a Baidu map, then posts everything to the
 * server. Location results go into the same params map that SubmitTask sends. After a successful
 * save, the returned task id is used to fetch the amount due and PayActivity is opened; any return
 * from it ends this screen with RESULT_OK. The MapView follows the activity's resume, pause and
 * destroy calls.
 */
package com.galnoren.tdb.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.release.SelectAddressActivity;
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.CountPayMoneyTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.StatusBarView;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TaskRelease3Activity extends BaseActivity {

	StatusBarView statusBar;
 
	/**
	 * Everything SubmitTask sends; it is filled from the extras in onCreate and from location
	 * results.
	 */
	Map<String, String> params = new HashMap<String, String>();  

	int REQUEST_SET_LOCATION = 100;
	int REQUEST_PAY_TASK=101;
	MapView mMapView = null;
	BaiduMap mBaidumap = null;  
	/**
	 * Set by SubmitTask from the save response; its id and name are read when the payment screen
	 * is opened.
	 */
	Map<String,String> data=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_release_3);
		// typeId also arrives in the extras loop below, which writes the same key again.
		params.put("typeId", getIntent().getStringExtra("typeId")); 
		
		statusBar = (StatusBarView) findViewById(R.id.statusBar);
		statusBar.init(this, new String[] { "选择分类", "岗位信息", "任务地点", "完成" },
				new boolean[] { true, true, true, false });
		Bundle extras = getIntent().getExtras();
		// Every extra is read with getString, so only string values carry over; the previous step
		// sends all of its values that way.
		Iterator<String>it=extras.keySet().iterator();
		while(it.hasNext()){
			String key=it.next();
			String value=extras.getString(key);
			params.put(key, value);
		}
		mMapView=(MapView) findViewById(R.id.map);
	 
		mBaidumap = mMapView.getMap();
 
	}
	 
	public void toSelect(View view) {
		Intent intent = new Intent(TaskRelease3Activity.this,
				SelectAddressActivity.class);
		 
		// Both pickers use the same request code, and their results are handled alike.
		startActivityForResult(intent, REQUEST_SET_LOCATION);
	}

	public void toMap(View view) {
		Intent intent = new Intent(TaskRelease3Activity.this,
				SetLocationActivity.class);
		startActivityForResult(intent, REQUEST_SET_LOCATION);
	}


	public void submit(View view) {
			SubmitTask task=new SubmitTask();
			// Starts the save with whatever params holds; nothing is checked on this screen.
			showWaitTranslate("正在发布任务信息...", task);
			task.execute(); 
		  
	}  
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Unlike step two, result code 1000 gets no special handling here; any returned data
		// updates the location.
		if (requestCode == REQUEST_SET_LOCATION) {
			if (data != null) {

				String lat = data.getStringExtra("lat");
				String lng = data.getStringExtra("lng");
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("province", data.getStringExtra("province"));
				params.put("city", data.getStringExtra("city"));
				params.put("dis", data.getStringExtra("dis"));
				params.put("street", data.getStringExtra("street"));
				refreshMap(lat,lng,data.getStringExtra("desc"));
			}
		}else if(requestCode==REQUEST_PAY_TASK){ 
			// Any return from PayActivity, whatever its result code, reports success to the caller
			// and closes this step.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}  
	
	private void refreshMap(String lat,String lng,String address){
		setTextView(R.id.txtMapDesc, address);
		//经纬度无效时只禁用确定按钮
		if(!StringUtil.stringNotNull(lat)||!StringUtil.stringNotNull(lng)||lat.equals("0")||lng.equals("0")){
			findViewById(R.id.btnOk).setBackground(getResources().getDrawable(R.drawable.btn_gray_normal));
			findViewById(R.id.btnOk).setClickable(false);
			return;
		}
		// The map is shown only for a valid point, and the button is re-enabled so a later valid
		// pick undoes an earlier invalid one.
		mMapView.setVisibility(View.VISIBLE);
		findViewById(R.id.btnOk).setBackground(getResources().getDrawable(R.drawable.btn_blue));
		findViewById(R.id.btnOk).setClickable(true);
		
		LatLng latLng=new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
		// Centres on the point at zoom level 15. Each call replaces the earlier marker, as only
		// the last point is submitted.
		MapStatus mMapStatus = new MapStatus.Builder().target(latLng).zoom(15f).build();
		 //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化   
		 MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);  
		 //改变地图状态  
		 mMapView.getMap().setMapStatus(mMapStatusUpdate);    
		 //隐藏缩放控件 
		 mMapView.showZoomControls(false);  
		 //构建Marker图标  
		 BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory  
		 .fromResource(R.drawable.icon_geo);  
		 //构建MarkerOption，用于在地图上添加Marker  
		 OverlayOptions option = new MarkerOptions()  
		 .position(latLng)  
		 .icon(mCurrentMarker).zIndex(5);   
		  //在地图上添加Marker，并显示  
		 mMapView.getMap().clear();
		 mMapView.getMap().addOverlay(option);    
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
		// The map is torn down before the activity's own destroy runs.
		mMapView.onDestroy();
		super.onDestroy();
	}
	 /**
	  * Runs the save request and, on success, chains into the payment-amount lookup.
	  */
	 class SubmitTask extends AsyncTask{

		@Override
		public String doInBackground(String[] paras) {
			String result=null;
			try {
				String message = HttpUtil.doPost(TaskRelease3Activity.this, "task.do?method=save",
						params); 
				// The result is "success", the server's message, or "error" if the request or
				// parsing throws; onPostExecute branches on these three.
				ActionResult ret = ToolUtil.parseResult(message);
				if (ret.isSuccess()) {
					result="success";	
					data=ret.getMapList();
				} else
					result=ret.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				result="error";
			} 
			return result;
			 
		}
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("任务发布成功！");
				// A Handler created here runs on this thread's looper; the payment lookup starts
				// 400 ms later, after the success tip is shown.
				new Handler() {
					@Override
					public void handleMessage(Message msg) {						
						// Uses the task id from the save response; on success, the listener's
						// result message is passed on as the amount to pay.
						CountPayMoneyTask task = new CountPayMoneyTask(TaskRelease3Activity.this,data.get("id"),new CountPayMoneyTask.OnCountPayMoneyListener() {
							
							
							@Override
							public void onComplete(ActionResult result) {
								hideWait();
								if(result.isSuccess()){
									//success.这里就支付金额
									Intent intent = new Intent(
											TaskRelease3Activity.this, PayActivity.class);
									intent.putExtra("title", data.get("name"));
									intent.putExtra("money", result.getMessage());
									intent.putExtra("taskId", data.get("id"));
									// REQUEST_PAY_TASK routes PayActivity's return to
									// onActivityResult, which finishes this screen.
									startActivityForResult(intent, REQUEST_PAY_TASK);
								}else if(result.equals("error")){
									showTip("获取支付金额失败");
								}else 
									showTip(result.getMessage());
							}
						});
						showWaitTranslate("正在获取支付信息...", task);
						task.execute();
					}
				}.sendEmptyMessageDelayed(0, 400); 
			} else if(result.equals("error")){
				// A save that threw an exception ends here, while a server rejection shows the
				// server's own message instead.
				showTip("任务发布失败！");
			}else
				showTip(result);
		}
	 }
	 
}
