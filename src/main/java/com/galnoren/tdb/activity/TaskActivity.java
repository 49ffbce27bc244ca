/*
 * Shows a paged, filterable task list and opens a task's detail screen when a row is tapped. The
 * shared params map collects the location fix, the chosen area and the pop-up filters, and getData
 * sends it as the form body of each page request. getData first waits, up to about five seconds,
 * on the SysConstant.isLocationing flag that the location callback clears. Each row is then
 * enriched with display strings before the list adapter binds it. Picking an area returns through
 * onActivityResult, which broadcasts a change that this activity's own receiver turns into new
 * params and a reload.
 */
package com.galnoren.tdb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.task.TaskRelease1Activity;
import com.galnoren.tdb.activity.util.ProvinceActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.LocationMananger;
import com.galnoren.tdb.util.PopUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskActivity extends BaseActivity {
	CustListView listView;
	private AsyncLoader loader;

	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	SimpleAdapter adapter = null;

	PullLoadMoreView loadMoreView = null;

	Map<String, String> params = new HashMap<String, String>();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only reacts while this activity
	 * exists; it reads the area that onActivityResult stored in SysConstant before broadcasting.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			setTextView(R.id.txtCity, SysConstant.selectCity);

			params.put("province", SysConstant.selectProvince);
			params.put("city", SysConstant.selectCity);

			// Reload after the params change so the next page request carries the new province and
			// city.
			loadMoreView.reload();
		}
		
	};

	/**
	 * Built during field initialisation with this activity as its context.
	 */
	PopUtil popUtil = new PopUtil(this);
	List<Map<String, String>> popDataList1 = ToolUtil.getSearchType1();
	List<Map<String, String>> popDataList2 = ToolUtil.getSearchType2();
	List<Map<String, String>> popDataList3 = ToolUtil.getSearchType3();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_task);

		loader = new AsyncLoader(this, R.drawable.default_image);

		listView = (CustListView) findViewById(R.id.listView);

		// Binds the derived keys that getData adds to each row; fmZhaopinCountStr and workTimeStr
		// reach the row only through the putAll of the nested "other" map.
		adapter = new SimpleAdapter(this, dataList, R.layout.task_render,
				new String[] { "name", "fmZhaopinCountStr", "workTimeStr",
						"moneyStr", "createDateStr" }, new int[] {
						R.id.txtName, R.id.txtZhaopinCount, R.id.txtContent,
						R.id.txtMoneyStr, R.id.txtCreateDateStr }) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				final Map<String, String> map = dataList.get(position);
				View view = super.getView(position, convertView, parent);
				// Parsed again on every bind, because each row keeps createUser as a JSON string
				// rather than a map.
				@SuppressWarnings("unchecked")
				Map<String, String> createUser = ToolUtil
						.jsonToMap(dataList.get(position).get("createUser"));

				String imageUrl = createUser.get("headFilePath");
				loader.displayImage(imageUrl, (ImageView) view
						.findViewById(R.id.imgHead));
				
				

				setTextView(R.id.txtLevel, createUser.get("level"), view);

				// Re-installed on each bind so a recycled view opens the task at its current
				// position.
				view.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings("rawtypes")
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TaskActivity.this,
								TaskInfoActivity.class);

						Map<String, String> map = dataList.get(position);
						// Copies every string entry of the row into the intent, including the
						// nested JSON strings, so TaskInfoActivity receives the same fields the
						// list had.
						for (Iterator it = map.keySet().iterator(); it
								.hasNext();) {
							String key = (String) it.next();
							String value = map.get(key);
							intent.putExtra(key, value);
						}
						startActivity(intent);
					}
				});

				String status = dataList.get(position).get("status");
				ImageView imgStatus = (ImageView) view
						.findViewById(R.id.imgStatus);
				
				View txtTaskStatus = view.findViewById(R.id.txtTaskStatus);
				// Reset to the default background first, because a recycled view may still carry
				// the gray background set for status "4".
				txtTaskStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_baoming));
				// The status string must not be null, or equals throws; values other than 2, 3 and
				// 4 leave the label and icon as the view had them.
				if (status.equals("2")) {
					setTextView(R.id.txtTaskStatus, "正在报名中", view);
					imgStatus.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_task_status_baoming_ing));
				} else if (status.equals("3")) {
					setTextView(R.id.txtTaskStatus, "任务进行中", view);
					imgStatus.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_task_status_start_ing));
				} else if (status.equals("4")) {
					setTextView(R.id.txtTaskStatus, "已结束", view);
					view.findViewById(R.id.txtTaskStatus)
							.setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.bg_tuoyuan_gray));
					imgStatus.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_task_status_yiwancheng));
				}

				// 是否是推荐或者精选
				String commendType = dataList.get(position).get("commendType");
				// The check is by substring, so a commendType such as "1,2" also shows the marker.
				if (commendType != null
						&& (commendType.contains("1") || commendType
								.contains("2"))) {
					view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.imgJian).setVisibility(View.GONE);
				}
				
				if(map.get("isVip") != null && map.get("isVip").equals("1")){
					view.findViewById(R.id.imgHuiyuan).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.imgHuiyuan).setVisibility(View.GONE);
				}

				// Any failure while parsing "other" shows the calculation-failed text instead of a
				// distance; a blank distanceStr shows an empty string.
				try {
					Map<String, String> other = ToolUtil
							.jsonToMap(dataList.get(position).get("other"));
					setTextView(
							R.id.txtDistance,
							(StringUtil.stringNotNull(other
									.get("distanceStr")) ? other
									.get("distanceStr") : ""), view);
				} catch (Exception e) {
					setTextView(R.id.txtDistance, "距离：计算失败", view);
				}

				return view;
			}
		};
		View header = getLayoutInflater().inflate(
				R.layout.public_content_tuijian, null);
		listView.addHeaderView(header);
		// The header is added before the load-more view takes over the list and adapter.
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();

		// On success the fix fills lat, lng, province, city, dis and street in params, which later
		// page requests send; on failure only the city label changes.
		new LocationMananger(this, new LocationMananger.OnLocationListener() {

			@Override
			public void onComplete(ActionResult result) {
				if (result.isSuccess()) {
					params.put("lat", result.getMapList().get("lat"));
					params.put("lng", result.getMapList().get("lng"));
					params.put("province", result.getMapList().get(
							"province"));
					params.put("city", result.getMapList().get("city"));
					params.put("dis", result.getMapList().get("dis"));
					params.put("street",
							result.getMapList().get("street"));

					setTextView(R.id.txtCity, params.get("city"));
				} else {
					setTextView(R.id.txtCity, "定位失败");
				}
				SysConstant.isLocationing = false;
			}
		}).startLocation();
		// getData polls this flag, so pages requested while it is true wait for the callback to
		// clear it or for the five-second limit.
		SysConstant.isLocationing = true;

		IntentFilter filter = new IntentFilter(SysConstant.ACTION_AREA_CHANGE);
		registerReceiver(receiver, filter);
		
		// Shows the last selected city until the location callback replaces the text.
		setTextView(R.id.txtCity, SysConstant.selectCity);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 排序
	 */
	public void showOrderPop(View v) {
		View view = getLayoutInflater().inflate(R.layout.task_list_order_pop,
				null);
		popUtil.showAsDropDown(view, v);
	}

	public void toSelectCity(View v) {
		Intent intent = new Intent(this, ProvinceActivity.class);
		// The result is handled by resultCode alone in onActivityResult; the request code 100 is
		// not checked there.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stores the selection globally and broadcasts it rather than reloading directly, so the
		// receiver above does the update.
		if (resultCode == SysConstant.RESULT_CODE_AREA_SELECTED) {
			SysConstant.selectProvince = data.getStringExtra("province");
			SysConstant.selectCity = data.getStringExtra("city");

			Intent intent = new Intent(SysConstant.ACTION_AREA_CHANGE);
			sendBroadcast(intent);
		}
	}

	public void toReleaseTask(View v) {
		Intent intent = new Intent(this, TaskRelease1Activity.class);
		startActivity(intent);
	}

	private PopupWindow popupwindow;
	ListView popListView;
	SimpleAdapter popAdapter;

	/**
	 * 筛选弹出框
	 */
	public void showPop(View v) {
		// A second call while the pop-up is showing closes it, so the same button toggles it.
		if (popupwindow != null && popupwindow.isShowing()) {
			popupwindow.dismiss();
			popupwindow = null;
		} else {
			View view = getLayoutInflater().inflate(
					R.layout.public_pop_slide_list, null);
			popListView = (ListView) view.findViewById(R.id.listView);

			// The button's tag picks the option list and the request key: "1" sets distance, "2"
			// sets status, "3" sets order.
			if (v.getTag().toString().equals("1")) {
				popAdapter = new SimpleAdapter(this, popDataList1,
						R.layout.public_pop_slide_list_render,
						new String[] { "key" },
						new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Overwrites any earlier choice under the same key, so only one
								// distance filter applies at a time.
								params.put("distance",
										popDataList1.get(position).get("value"));

								popupwindow.dismiss();
								popupwindow = null;
								loadMoreView.reload();
								// An option whose value is blank clears the visible label, while
								// its blank value is still sent with the request.
								if (StringUtil.stringNotNull(popDataList1.get(
										position).get("value"))) {
									setTextView(R.id.txtDistance, popDataList1
											.get(position).get("key"));
									findViewById(R.id.txtDistance).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.txtDistance).setVisibility(
											View.GONE);
								}
							}

						});
						return view;
					}
				};
			} else if (v.getTag().toString().equals("2")) {
				popAdapter = new SimpleAdapter(this, popDataList2,
						R.layout.public_pop_slide_list_render,
						new String[] { "key" },
						new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								params.put("status",
										popDataList2.get(position).get("value"));

								popupwindow.dismiss();
								popupwindow = null;
								loadMoreView.reload();

								if (StringUtil.stringNotNull(popDataList2.get(
										position).get("value"))) {
									setTextView(R.id.txtStatus, popDataList2
											.get(position).get("key"));
									findViewById(R.id.txtStatus).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.txtStatus).setVisibility(
											View.GONE);
								}
							}

						});
						return view;
					}
				};
			} else if (v.getTag().toString().equals("3")) {
				popAdapter = new SimpleAdapter(this, popDataList3,
						R.layout.public_pop_slide_list_render,
						new String[] { "key" },
						new int[] { R.id.txtDesc }) {
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								params.put("order",
										popDataList3.get(position).get("value"));

								popupwindow.dismiss();
								popupwindow = null;
								loadMoreView.reload();

								if (StringUtil.stringNotNull(popDataList3.get(
										position).get("value"))) {
									setTextView(R.id.txtOrder, popDataList3.get(
											position).get("key"));
									findViewById(R.id.txtOrder).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.txtOrder).setVisibility(
											View.GONE);
								}
							}

						});
						return view;
					}
				};
			}
			popListView.setAdapter(popAdapter);

			popupwindow = new PopupWindow(view,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The pop-up fills the screen, so a touch on its root view closes it; returning false
			// lets the touch still reach the views beneath.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (popupwindow != null && popupwindow.isShowing()) {
						popupwindow.dismiss();
						popupwindow = null;
					}
					return false;
				}
			});
			// Anchored below the content bar, so the list drops down under the filter buttons.
			popupwindow.showAsDropDown(findViewById(R.id.contentBar));
		}
	}

	@Override
	public List<Map<String, String>> getData(int currentPage) {
		try {
			long startTime = System.currentTimeMillis();
			long maxLocTime = 5000;
			// Sleeps 200 ms between checks and stops once more than 5000 ms have passed, so the
			// wait ends after about 26 sleeps even if the flag is never cleared.
			while(SysConstant.isLocationing){Thread.sleep(200);if(System.currentTimeMillis() - startTime > maxLocTime){ break;}}
			
			
			// 获取数据url
			String url = "task.do?method=query";

			// 请求参数
			params.put("page", currentPage + "");
			// page and rows are written into the shared params map, so they stay in it next to the
			// filters and location for later requests.
			params.put("rows", SysConstant.PAGE_SIZE + "");

			String json = HttpUtil.doPost(this, url, params);
			ActionResult result = ToolUtil.parseResultForPage(json);

			if (result.isSuccess()) {
				// The total count only comes from the first page, which lets the load-more view
				// know when later pages run out.
				if (currentPage == 1) {
					loadMoreView.setDataCount(result.getTotal());
				}
				List<Map<String, String>> list = result.getResultList();
				DecimalFormat df = new DecimalFormat("0.00");//格式化

				if (list != null && list.size() > 0) {
					for (Map<String, String> m : list) {
						@SuppressWarnings("unchecked")
						Map<String, String> other = ToolUtil.jsonToMap(m
								.get("other"));

						String price = m.get("money");
						String timeStr = ToolUtil.timeToStr(
								m.get("createDate"), "yyyy-MM-dd HH:mm:ss");
						m.put("createDateStr", timeStr + " 发布");

						boolean isString = false;
						try {
							// A numeric money value is shown with two decimals, e.g. "12.5"
							// becomes "12.50"; a non-numeric value makes parseDouble throw and the
							// raw text is used instead.
							price = df.format(Double.parseDouble(price));
							m.put("moneyStr",
									price + other.get("fmPayForDesc"));
						} catch (Exception e1) {
							isString = true;
						}
						if (isString) {
							m.put("moneyStr",
									m.get("money") + other.get("fmPayForDesc"));
						}

						// 招聘人数
						try {
							// With fmZhaopinCount 10 and signCount 3 the string reads 10 recruited
							// and 7 remaining; if either value fails to parse, the key is left
							// unset for this row.
							int total = Integer.parseInt(other
									.get("fmZhaopinCount"));
							int singCount = Integer.parseInt(other
									.get("signCount"));

							other.put("fmZhaopinCountStr", "招聘" + total + "人/"
									+ "剩余 "
									+ (total - singCount) + "人");
						} catch (Exception e) {
						}

						// 工作时间：05-15~05-17
						other.put("workTimeStr", "工作时间："
								+ ToolUtil.convertTime(other.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd") + " ~ "
								+ ToolUtil.convertTime(other.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));

						// Merges the nested fields into the row itself, so a key in "other"
						// replaces a top-level key of the same name.
						m.putAll(other);
					}
				}

				// The rows changed in the loop are the same objects as the ones in getResultList,
				// so the added display keys are returned with them.
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned both for a failed request or parse and for a result that is not
		// successful.
		return null;
	}

	/**
	 * Time of the last back press that showed the exit prompt; zero means no press yet.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			// A second back press within 2000 ms exits: a press at 1500 ms after the prompt closes
			// the app, one at 2500 ms only shows the prompt again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the whole process after finishing this activity, not just this screen.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
