/*
 * Lists the users who took part in a started task, lets the poster rate each one as satisfied or
 * not, and ends the task. DataTask loads the rows into dataList. getView keeps each row's choice
 * in that row's own map under "fuwuCheck", and EndTask reads those maps to build two
 * comma-separated lists in row order for the end request. On success it sends a broadcast and
 * closes the screen.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.RadioButtonView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结束任务界面
 * 
 */
public class TaskStopActivity extends BaseActivity {

	ListView listView;
	SimpleAdapter adapter;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	AsyncLoader loader;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_stop);
		
		listView = (ListView) findViewById(R.id.listView);
		
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		
		// No keys are bound by SimpleAdapter itself; getView fills each row from the row's "user"
		// JSON.
		adapter = new SimpleAdapter(this, dataList,
				R.layout.task_stop_list_render, new String[] {}, new int[] { }) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View view = super.getView(position, convertView, parent);
				
				Map<String, String> user = ToolUtil.jsonToMap(dataList.get(position).get("user"));
				setTextView(view, R.id.txtNickName, user.get("nickName"));
				
				ImageView imageView = (ImageView) view.findViewById(R.id.imgHead);
				loader.displayImage(user.get("headFilePath"), imageView);
				
				// A reused row view already has its two options. The choice is kept in the row's
				// map under "fuwuCheck", so a scrolled row keeps its own and an unseen row counts
				// as satisfied (0).
				RadioButtonView rdo = (RadioButtonView) view.findViewById(R.id.selectFuwu);
				if(convertView == null){
					rdo.init("满意", "不满意");
				}
				final Map<String, String> row = dataList.get(position);
				// Removes the listener left by the row this recycled view showed before, so a
				// change event raised while the new state is set cannot be written into that old
				// row's map.
				rdo.setOnChangeListener(null);
				rdo.setChecked(row.containsKey("fuwuCheck") ? Integer.parseInt(row.get("fuwuCheck")) : 0);
				rdo.setOnChangeListener(new RadioButtonView.OnChangeListener() {
					public void onChange(int index) {
						row.put("fuwuCheck", String.valueOf(index));
					}
				});
				
				return view;  
			}
		};

		listView.setAdapter(adapter);
		
		DataTask task = new DataTask();
		task.execute();
	}
	
	public void doEndTask(View view){
		showDialog("提示", "确定已经结束？结束后，您在本平台的任务佣金将会支付到已选工作人员的账户中", new onDialogClick() {
			
			public void onClick() {
				EndTask task = new EndTask();
				showWaitTranslate("正在结束任务，请稍后...", task);
				task.execute();
			}
		});
	}
	
	class DataTask extends AsyncTask {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// Unlike the selection screen, this takes the task id from the "taskId" extra and
				// sends isStart as "true".
				map.put("isStart", "true");
				map.put("taskId", getIntent().getStringExtra("taskId"));
				String result = HttpUtil.doPost(TaskStopActivity.this, "task.do?method=querySign", map);

				ActionResult actionResult = ToolUtil.parseResult(result);
				if (actionResult.isSuccess()) {
					resultList.addAll(actionResult.getResultList());

					return "success";
				} else {
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		protected void onPostExecute(String result) {
			// Rows are appended only on success. There is no empty-state view here, so an empty
			// result leaves the list blank.
			if (result.equals("success")) {
				dataList.addAll(resultList);
				adapter.notifyDataSetChanged();
			} else if (result.equals("error")) {
				showTip("加载人员信息失败！");
			} else {
				showTip(result);
			}
		}
	}
	
	class EndTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			try {
				String signUser = "";
				String fuwuStatus = "";
				// Both lists follow row order, so the n-th status belongs to the n-th user. For
				// example, three rows with userIds a, b and c, where only the second was set to 1,
				// give fuwuStatus "0,1,0" and signUser "a,b,c". A row never touched counts as 0,
				// matching the option getView shows for it.
				for(int i=0;i<dataList.size();i++){
					fuwuStatus = fuwuStatus + (dataList.get(i).containsKey("fuwuCheck") ? dataList.get(i).get("fuwuCheck") : "0") + ",";
					signUser = signUser + dataList.get(i).get("userId") + ",";
				}
				// Cuts off the trailing comma. With no rows both strings are empty, substring
				// throws, and the catch returns "error".
				signUser = signUser.substring(0,signUser.length()-1);
				fuwuStatus = fuwuStatus.substring(0,fuwuStatus.length()-1);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", getIntent().getStringExtra("taskId"));
				map.put("fuwuStatus", fuwuStatus);
				map.put("signUser", signUser);
				
				String result = HttpUtil.doPost(TaskStopActivity.this, "task.do?method=doEndTask", map);
				
				ActionResult actionResult = ToolUtil.parseResult(result);
				if (actionResult.isSuccess()) {
					return "success";
				} else {
					return actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		protected void onPostExecute(String result) {
			hideWait();

			if (result.equals("success")) {
				showTip("任务成功结束");
				
				// Sends a broadcast with the ACTION_LOGIN_OVER action before the screen closes.
				Intent intent = new Intent(SysConstant.ACTION_LOGIN_OVER);
				TaskStopActivity.this.sendBroadcast(intent);
				
				finish();
				
			} else if (result.equals("error")) {
				showTip("任务结束失败");
			} else {
				showTip(result);
			}
		}

	}

}
