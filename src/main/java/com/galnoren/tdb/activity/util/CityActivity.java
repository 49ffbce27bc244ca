/*
 * Lets the user pick a city under the province given by the parentId extra; the screen is titled
 * with parentName. onCreate sets up the list and starts DataTask, which posts parentId in the
 * background and collects the rows into its own list. onPostExecute copies those rows into
 * dataList on the UI thread. It then refreshes the list, or shows an empty or failure message in
 * loadAndResultView. Tapping a row returns that row's name with RESULT_CODE_AREA_SELECTED and
 * closes the screen.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 选择城市：列出省份 parentId 下的城市，选中后以 1001 返回城市名 "name"。
 */
public class CityActivity extends BaseActivity {

	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;
	String parentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_province_select);
		parentId = getIntent().getStringExtra("parentId");
		setTextView(R.id.txtTitle, getIntent().getStringExtra("parentName"));

		listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.public_province_select_render, new String[] { "name" },
				new int[] { R.id.txtDesc }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// A new listener is set on each getView call; it reads dataList at the captured
				// position when tapped.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", dataList.get(position).get("name"));
						setResult(SysConstant.RESULT_CODE_AREA_SELECTED, intent);
						finish();
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载城市信息...", listView);
		DataTask dataTask = new DataTask();
		// The loading view is shown before execute, so it is visible before the request can
		// complete.
		loadAndResultView.showAndStart();
		dataTask.execute();
	}

	class DataTask extends AsyncTask<String, Integer, String> {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		protected String doInBackground(String... params) {
			String result;
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("parentId", parentId);
				String jsonStr = HttpUtil.doPost(CityActivity.this, "area.do?method=getAreaByParentId", data);
				ActionResult actionResult = ToolUtil.parseResult(jsonStr);
				if (actionResult.isSuccess()) {
					result = "success";
					// Rows are gathered off the UI thread; dataList, which the adapter reads,
					// changes only in onPostExecute.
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
			// dataList is replaced whatever the outcome, so it is empty after a failure; only a
			// success that has rows calls notifyDataSetChanged.
			dataList.clear();
			dataList.addAll(resultList);
			if (result.equals("success")) {
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("没有找到城市信息~");
				} else {
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载城市信息失败！");
			} else {
				// Any other string is the server's message, shown as a tip while the loading view
				// stays hidden.
				showTip(result);
			}
		}
	}

}
