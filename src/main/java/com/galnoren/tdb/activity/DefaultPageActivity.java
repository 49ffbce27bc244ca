/*
 * Shows the home list of recommended tasks for the user's current or chosen city. onCreate starts
 * location lookup and a DataTask at once; DataTask's background step waits while
 * SysConstant.isLocationing is true, then posts the shared params map to the server. The location
 * callback fills params and the SysConstant city globals and clears the flag. Picking a city
 * returns through onActivityResult, which sets the globals and broadcasts ACTION_AREA_CHANGE; the
 * receiver, registered in onCreate and unregistered in onDestroy, then starts a fresh DataTask.
 * Pressing back twice within two seconds exits the process.
 */
package com.galnoren.tdb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.RecommendListActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.util.ProvinceActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;
import com.umeng.update.UmengUpdateAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultPageActivity extends BaseActivity{

	/**
	 * One loader serves every row's head image, with default_image as its placeholder.
	 */
	private AsyncLoader loader;
	/**
	 * Rows from the last successful load; onPostExecute clears and refills it before rebuilding
	 * the list.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	LoadAndResultView loadAndResultView = null;
	
	/**
	 * Request body for queryRecommendDefault, shared by the location callback (which writes lat,
	 * lng, province, city, dis, street), the receiver (which writes province and city) and
	 * DataTask's background thread (which reads it).
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	/**
	 * Sent after a city is picked here or on the task tab. The label shows SysConstant.selectCity,
	 * and the list is fetched again with SysConstant's province and city.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			setTextView(R.id.txtCity, SysConstant.selectCity);
			// Only province and city are replaced, so any lat, lng, dis and street from an earlier
			// location fix are still sent.
			params.put("province", SysConstant.selectProvince);
			params.put("city", SysConstant.selectCity);
			// 加载数据
			DataTask task = new DataTask();
			loadAndResultView.showAndStart();
			task.execute();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		this.setContentView(R.layout.app_default_page);
		// 读取已保存的用户信息，即刷新用户信息
		getCurrentUser();
		// When both a remembered login name and password are stored, a background login is
		// started; its listener does nothing with the result.
		String rememberLoginName = DataUtil.getString(this,
				SysConstant.rememberLoginNameKey);
		String rememberLoginPwd = DataUtil.getString(this,
				SysConstant.rememberLoginPwdKey);
		if (StringUtil.stringNotNull(rememberLoginName) && StringUtil.stringNotNull(rememberLoginPwd)) {
			UserLoginTask task = new UserLoginTask(
					this, new UserLoginTask.OnLoginListener(){

						@Override
						public void onComplete(ActionResult result) {
							
						}
				
			});
			task.execute(rememberLoginName, rememberLoginPwd);
		}
		loader = new AsyncLoader(this, R.drawable.default_image);
		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载任务信息...", findViewById(R.id.contentList));
		// 定位当前位置
		LocationMananger manager = new LocationMananger(this, new LocationMananger.OnLocationListener() {
			
			@Override
			public void onComplete(ActionResult result) {
				// On success the six location values go into params, so the next request is
				// filtered by them, and province and city are also saved under the TEMP keys.
				if (result.isSuccess()) {
					// 返回成功的话，记录经纬度
					params.put("lat", result.getMapList().get("lat"));
					params.put("lng", result.getMapList().get("lng"));
					params.put("province", result.getMapList().get("province"));
					params.put("city", result.getMapList().get("city"));
					params.put("dis", result.getMapList().get("dis"));
					params.put("street", result.getMapList().get("street"));
					// 全局变量记录当前用户所在省份和城市
					SysConstant.selectCity = params.get("city");
					SysConstant.selectProvince = params.get("province");
					

					setTextView(R.id.txtCity, params.get("city"));

					DataUtil.putString(DefaultPageActivity.this, SysConstant.TEMP_PROVINCE, params.get("province"));
					DataUtil.putString(DefaultPageActivity.this, SysConstant.TEMP_CITY, params.get("city"));
				} else {
					setTextView(R.id.txtCity, "定位失败");
				}
				// Cleared in both branches so DataTask's wait loop can stop early instead of
				// running its full five seconds.
				SysConstant.isLocationing = false;
			}
		});
		manager.startLocation();
		// Set here, before the DataTask below starts, so that task's background step waits for the
		// location result.
		SysConstant.isLocationing = true;
		// 加载数据
		DataTask task = new DataTask();
		loadAndResultView.showAndStart();
		task.execute();
		
		IntentFilter intentFilter = new IntentFilter(SysConstant.ACTION_AREA_CHANGE);
		// The receiver must be registered here and unregistered in onDestroy as a pair; every
		// ACTION_AREA_CHANGE broadcast reloads the list.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * 执行签到
	 * @param view
	 */
	public void doQiandao(View view) {
		this.showTip("功能开发中");
	}
	
	/**
	 * 跳转到推荐任务列表
	 * @param view
	 */
	public void toRecommendTask(View view) {
		Intent intent = new Intent(this, RecommendListActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * 跳转到任务详情
	 * @param view
	 */
	public void toInfo(View view) {
		Intent intent = new Intent(this, TaskInfoActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * 跳转到个人信息
	 * @param view
	 */
	public void toUserInfo(View view) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		// No stored user or a user with no id counts as logged out and is sent to LoginActivity
		// instead; otherwise the id goes along as a string extra.
		UserInfo user = this.getCurrentUser();
		if (user == null || user.getId() == null) {
			// 未登录，跳转到登录页面
			intent.setClass(this, LoginActivity.class);
		} else {
			intent.putExtra("userId", "" + user.getId());
		}
		this.startActivity(intent);
	}

	/**
	 * 跳转到切换城市页面
	 * @param view
	 */
	public void toSelectCity(View view) {
		Intent intent = new Intent(this, ProvinceActivity.class);
		// Request code 100 is not checked on return; onActivityResult looks only at the result
		// code.
		this.startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled pick, leaves the city and list unchanged.
		if(resultCode == SysConstant.RESULT_CODE_AREA_SELECTED) {
			SysConstant.selectProvince = data.getStringExtra("province");
			SysConstant.selectCity = data.getStringExtra("city");
			// 发送广播，刷新默认任务列表
			Intent intent = new Intent(SysConstant.ACTION_AREA_CHANGE);
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Loads recommended tasks off the UI thread; doInBackground returns "success", "error" or the
	 * server's message, and that string picks the branch in onPostExecute.
	 */
	class DataTask extends AsyncTask{
		// The rows of this load; onPostExecute hands them to dataList on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		@Override
		public String doInBackground(String... params) {
			String result = "success";
			try {
				// 判断是否定位中，如果定位中，则等待定位完成
				long start = System.currentTimeMillis();
				while(SysConstant.isLocationing) {
					Thread.sleep(200);
					if (System.currentTimeMillis() - start > 1000 * 5) {
						break;
					}
				}
				// 获取推荐任务
				String jsonString = HttpUtil.doPost(DefaultPageActivity.this, "task.do?method=queryRecommendDefault", DefaultPageActivity.this.params);
				ActionResult actionResult = ToolUtil.parseResult(jsonString);
				if (actionResult.isSuccess()) {
					List<Map<String, String>> list = actionResult.getResultList();
					if (list != null && list.size() > 0) {
						// Money is shown with two decimals plus the unit from the "other" JSON,
						// e.g. money "12.5" and fmPayForDesc "/天" gives "12.50/天"; if money does
						// not parse, the raw string is used.
						DecimalFormat df = new DecimalFormat("0.00");
						for (Map<String, String> item : list) {
							Map<String, String> other = ToolUtil.jsonToMap(item.get("other"));
							String money = item.get("money");
							String createDateStr = ToolUtil.timeToStr(item.get("createDate"), "yyyy-MM-dd HH:mm:ss");
							item.put("createDateStr", createDateStr + " 发布");
							try {
								double moneyDouble = Double.parseDouble(money);
								money = df.format(moneyDouble);
								item.put("moneyStr", money + other.get("fmPayForDesc"));
							} catch(Exception e ) {
								item.put("moneyStr", item.get("money") + other.get("fmPayForDesc"));
							}
							// Copied after moneyStr is built, so keys in "other" overwrite
							// same-named keys of the item, and all of them later reach
							// TaskInfoActivity as extras.
							item.putAll(other);
						}
					}
					// A success with a null or empty list leaves resultList empty, which
					// onPostExecute shows as "没有找到任务~".
					if (list != null)
						resultList.addAll(list);
				} else {
					// A server-side failure message becomes the result and is shown as a tip, not
					// in the load view.
					result = actionResult.getMessage();
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception, including a network or parse failure, maps to "error" and the
				// "加载任务信息失败！" view.
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			if(result.equals("success")) {
				dataList.clear();
				dataList.addAll(resultList);
				// 加载结果
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到任务~");
				} else{
					LinearLayout contentList = (LinearLayout) findViewById(R.id.contentList);
					// Old rows are removed first, so a reload after a city change replaces the
					// list instead of appending to it.
					contentList.removeAllViews();
					for (int i = 0; i < dataList.size(); i++) {
						Map<String, String> map = dataList.get(i);
						View view = createItemView(map);
						contentList.addView(view);
						// A one-pixel gray separator goes only between rows: three rows get two
						// separators, none after the last.
						if (i < dataList.size() - 1) {
							View split = new View(DefaultPageActivity.this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1);
							split.setBackgroundColor(getResources().getColor(R.color.gray_split));
							split.setLayoutParams(params);
							contentList.addView(split);
						}
					}
				}
			} else if(result.equals("error")) {
				loadAndResultView.showNoneResult("加载任务信息失败！");
			} else {
				showTip(result);
			}
		}
		
		private View createItemView(final Map<String, String> map) {
			View view = getLayoutInflater().inflate(R.layout.task_list_render, null);
			setTextView(view, R.id.txtName, map.get("name"));
			setTextView(view, R.id.txtZhaopinCount, "招聘" + map.get("fmZhaopinCount") + "人");
			try {
				// When both counts parse, e.g. fmZhaopinCount 10 and signCount 3, the text becomes
				// "招聘10人/剩余 7人"; if either fails to parse, the plain "招聘N人" set above stays.
				int fmZhaopinCountInt = Integer.parseInt(map.get("fmZhaopinCount"));
				int signCount = Integer.parseInt(map.get("signCount"));
				map.put("fmZhaopinCountStr", "招聘" + fmZhaopinCountInt + "人/剩余 " + (fmZhaopinCountInt - signCount) + "人");
				setTextView(view, R.id.txtZhaopinCount, map.get("fmZhaopinCountStr"));
			} catch(Exception e) {
				
			}

			setTextView(view, R.id.txtContent, "工作时间：" + ToolUtil.convertTime(map.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd") + " ~ " + ToolUtil.convertTime(map.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
			setTextView(view, R.id.txtMoneyStr, map.get("moneyStr"));
			setTextView(view, R.id.txtCreateDateStr, map.get("createDateStr"));
			
			String status = map.get("status");
			ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
			// The background is reset to bg_baoming for every row; only status "4" switches it to
			// gray, and status values other than 2, 3 and 4 keep the layout's text and icon.
			view.findViewById(R.id.txtTaskStatus).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_baoming));
			if (status.equals("2")) {
				setTextView(R.id.txtTaskStatus, "正在报名中", view);
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
			} else if(status.equals("3")) {
				setTextView(R.id.txtTaskStatus, "任务进行中", view);
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
			} else if (status.equals("4")) {
				setTextView(R.id.txtTaskStatus, "已结束", view);
				view.findViewById(R.id.txtTaskStatus).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tuoyuan_gray));
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
			}
			
			String commendType = map.get("commendType");
			// commendType is matched by substring, so any value containing "1" or "2" shows the
			// imgJian badge.
			if(commendType != null && (commendType.contains("1") || commendType.contains("2"))) {
				view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.imgJian).setVisibility(View.GONE);
			}
			if (map.get("isVip") != null && map.get("isVip").equals("1"))  {
				view.findViewById(R.id.imgHuiyuan).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.imgHuiyuan).setVisibility(View.GONE);
			}
			
			// createUser holds a JSON object; its headFilePath and level fill the head image and
			// level label.
			Map<String, String> userMap = ToolUtil.jsonToMap(map.get("createUser"));
			String headUrl = userMap.get("headFilePath");
			loader.displayImage(headUrl, (ImageView) view.findViewById(R.id.imgHead));
			
			setTextView(R.id.txtLevel, userMap.get("level"), view);
			
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DefaultPageActivity.this, TaskInfoActivity.class);
					Set<String> keys = map.keySet();
					// Every key of the row map is passed, including moneyStr, createDateStr and
					// fmZhaopinCountStr added during loading.
					for (String key : keys) {
						String value = map.get(key);
						intent.putExtra(key, value);
					}
					DefaultPageActivity.this.startActivity(intent);
				}
			});
			
			
			return view;
		}
	}
	
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The first back press shows a toast and records the time; a second press within 2000 ms
		// finishes and ends the process, e.g. presses at t and t+1500 exit, while a press at
		// t+2500 shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN) { 		
			if((System.currentTimeMillis()-exitTime) > 2000){  //System.currentTimeMillis()无论何时调用，肯定大于2000  
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show(); 								
				exitTime = System.currentTimeMillis();
			} else {
				
				finish();
				System.exit(0);
			}
		} else {
			// Keys other than back go to the base activity.
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
