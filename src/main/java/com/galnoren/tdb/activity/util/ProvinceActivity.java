/*
 * Shows a list of provinces loaded from the server and, when one is tapped, opens CityActivity for
 * that province's areas. DataTask2 fetches areas with parent id "0" in the background and fills
 * dataList, which backs the adapter. The tapped province's name is kept in a field. When
 * CityActivity returns an area result, that name is added to the returned intent along with the
 * city name, and this activity passes the result on to its own caller and finishes.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvinceActivity extends BaseActivity {
	
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;
	/**
	 * Set on each tap before CityActivity starts, and read back in onActivityResult.
	 */
	String province;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_province_select);
		
		listView = (ListView)findViewById(R.id.listView);
		
		adapter = new SimpleAdapter(this, dataList, R.layout.public_province_select_render, new String[]{"name"},
				new int[]{R.id.txtDesc}) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A new click listener is attached on every getView call, so a recycled row always
				// acts for its current position.
				View view = super.getView(position, convertView, parent);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ProvinceActivity.this, CityActivity.class);
						intent.putExtra("parentId", dataList.get(position).get("id"));
						intent.putExtra("parentName", dataList.get(position).get("name"));
						province = dataList.get(position).get("name");
						// Request code 100 is not checked on return. Any child result with
						// RESULT_CODE_AREA_SELECTED and non-null data is forwarded.
						startActivityForResult(intent, 100);
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		loadAndResultView = (LoadAndResultView)findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载省份信息...", listView);
		DataTask2 dataTask2 = new DataTask2();
		loadAndResultView.showAndStart();
		dataTask2.execute();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The intent from CityActivity is reused: its "name" extra is copied to "city", "province"
		// is added, and the whole intent is returned, so any other extras CityActivity set also go
		// back.
		if (resultCode == SysConstant.RESULT_CODE_AREA_SELECTED && data != null) {
			data.putExtra("province", province);
			data.putExtra("city", data.getStringExtra("name"));
			setResult(SysConstant.RESULT_CODE_AREA_SELECTED, data);
			finish();
		}
	}
	
	class DataTask2 extends AsyncTask<String, Integer, String> {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		protected String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> data = new HashMap<String, String>();
				// The top list is requested with parentId "0", while the tap handler passes the
				// tapped row's "id" as parentId to CityActivity.
				data.put("parentId", "0");
				String jsonStr = HttpUtil.doPost(ProvinceActivity.this, "area.do?method=getAreaByParentId", data);
				ActionResult actionResult = ToolUtil.parseResult(jsonStr);
				if (actionResult.isSuccess()) {
					result = "success";
					for (Map<String, String> temp : actionResult.getResultList()) {
					}
					resultList.addAll(actionResult.getResultList());
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
		protected void onPostExecute(String result) {
			loadAndResultView.hideAndStop();
			// dataList is changed only here, on the UI thread, because the adapter holds it. On
			// failure resultList is still empty, so the list ends up cleared.
			dataList.clear();
			dataList.addAll(resultList);
			if (result.equals("success")) {
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到区域信息~");
				} else {
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载区域信息失败！");
			} else {
				// A server message is shown as a tip while the list stays empty.
				showTip(result);
			}
		}
	}

}
