/*
 * Shows a task's details with a grid of the users who signed up for it, lets the poster mark
 * several of them, and starts the task with the marked users. onCreate builds the grid adapter,
 * starts DataTask to load the sign-ups into dataList, and fills the header from intent extras.
 * Taps in the grid toggle row positions in selectedPositions; getView reads that list to draw each
 * row's marker. submit checks that the list is not empty before SubmitTask maps the positions to
 * user ids and posts them. Both tasks return "success", "error" or a server message, and
 * onPostExecute branches on that string.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择工作人员界面
 * 
 */
public class TaskSelectUserActivity extends BaseActivity {

	GridView gridView = null;
	SimpleAdapter adapter;
	/**
	 * Backing list of the adapter; it is only ever appended to, in DataTask.onPostExecute, so
	 * positions kept in selectedPositions keep pointing at the same rows.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	LoadAndResultView loadAndResultView = null;
	private AsyncLoader loader;

	/**
	 * Holds row positions in dataList. SubmitTask turns each position into that
	 * row's "userId" when it builds the request.
	 */
	List<Integer> selectedPositions = new ArrayList<Integer>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_select_user);
		
		gridView = (GridView) findViewById(R.id.gridView);

		// SimpleAdapter binds only nickName itself; each row's "user" value is a JSON string that
		// getView parses for the name, avatar and profile id.
		adapter = new SimpleAdapter(this, dataList, R.layout.task_select_user_render,
				new String[] { "nickName" }, new int[] { R.id.txtNickName }) {

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				Map<String, String> user = ToolUtil.jsonToMap(dataList.get(position).get("user"));
				setTextView(view, R.id.txtNickName, user.get("nickName"));

				String url = user.get("headFilePath");
				ImageView imageView = (ImageView) view.findViewById(R.id.imgHead);
				loader.displayImage(url, imageView);
				
				view.findViewById(R.id.contentSelect).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Positions are boxed so that List.remove(Object) removes the value;
						// remove(int) would drop whatever sits at that index instead. For example,
						// with selected [5, 3], tapping row 3 must remove the entry 3, not the
						// item at index 3.
						if(selectedPositions.contains(new Integer(position))){
							selectedPositions.remove(new Integer(position));
						}else{
							selectedPositions.add(new Integer(position));
						}
						// The header count tracks the list size, and the label is cleared when the
						// last mark is removed.
						if(selectedPositions.size()>0){
							setTextView(R.id.txtCount, "(已选择"+selectedPositions.size()+"人)");
						}else{
							setTextView(R.id.txtCount, "");
						}
						
						// Redraws all rows so that the tapped row's marker flips in the next
						// getView pass.
						adapter.notifyDataSetChanged();
					}
				});
				
				View imgRdoNormal = view.findViewById(R.id.imgRdoNormal);
				View imgRdoSelect = view.findViewById(R.id.imgRdoSelect);
				
				// Row views are recycled, so the unselected look is set first and switched only
				// for a selected position; otherwise a reused view could keep the previous row's
				// marker.
				imgRdoNormal.setVisibility(View.VISIBLE);
				imgRdoSelect.setVisibility(View.GONE);
				
				if(selectedPositions.contains(new Integer(position))){
					imgRdoNormal.setVisibility(View.GONE);
					imgRdoSelect.setVisibility(View.VISIBLE);
				}
				
				view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(TaskSelectUserActivity.this, UserInfoActivity.class);
						// The profile screen gets the id from the nested user JSON, not the row's
						// own "userId" that SubmitTask sends.
						intent.putExtra("userId", user.get("id"));
						startActivity(intent);
					}
				});

				return view;
			}

		};

		gridView.setAdapter(adapter);

		// getView only runs once rows exist, and rows only arrive after the load below, so the
		// loader is set before any row is drawn.
		loader = new AsyncLoader(this, R.drawable.user_head_normal);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载人员信息...", findViewById(R.id.gridView));
		DataTask task = new DataTask();

		loadAndResultView.showAndStart();
		task.execute();

		initView();
	}

	private void initView() {

		setTextView(R.id.txtName, getIntent().getStringExtra("name"));
		setTextView(R.id.txtStatus, getIntent().getStringExtra("statusStr"));
		setTextView(R.id.txtContent, getIntent().getStringExtra("contentTemp"));
		setTextView(R.id.txtMoneyStr, getIntent().getStringExtra("moneyStr"));
		setTextView(R.id.txtCreateDateStr, getIntent().getStringExtra("createDateStr"));

		// The "createUser" extra is a JSON string; its headFilePath is the poster's avatar, drawn
		// with the same loader.
		String imageUrl = ToolUtil.jsonToMap(getIntent().getStringExtra("createUser")).get("headFilePath");
		ImageView imageView = (ImageView) findViewById(R.id.imgHead);
		loader.displayImage(imageUrl, imageView);

	}

	public void submit(View view) {
		// This guard also means SubmitTask always has at least one trailing comma to cut off.
		if(selectedPositions.size() == 0){
			showTip("您还没有选择工作人员");
			return;
		}
		showDialog("提示", "确定要开始任务吗？",new onDialogClick() {
			public void onClick() {
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在处理任务信息，请稍后...", task);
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
				map.put("taskId", getIntent().getStringExtra("id"));
				String result = HttpUtil.doPost(
						TaskSelectUserActivity.this,
						"task.do?method=querySign", 
						map);

				ActionResult actionResult = ToolUtil.parseResult(result);
				if (actionResult.isSuccess()) {
					// Rows are only collected here; the grid's list gets them in onPostExecute.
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
			loadAndResultView.hideAndStop();
			// resultList is filled only on success, so on any other result this appends nothing.
			dataList.addAll(resultList);

			if (result.equals("success")) {
				if (dataList.size() == 0) {
					loadAndResultView.showNoneResult("暂时没有人接单~");
				} else {
					setTextView(R.id.txtDesc, "已经有"+dataList.size()+"位小伙伴接单");
					adapter.notifyDataSetChanged();
				}
			} else if (result.equals("error")) {
				loadAndResultView.showNoneResult("加载任务信息失败！");
			} else {
				showTip(result);
			}
		}
	}

	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", getIntent().getStringExtra("id"));
				
				String userIds = "";
				// Joins the ids in tap order. For example, selected positions [2, 0] whose rows
				// have userId "u7" and "u3" give "u7,u3,", and then "u7,u3" once the last
				// character is cut.
				for(int i=0;i<selectedPositions.size();i++){
					userIds = userIds + dataList.get(selectedPositions.get(i)).get("userId") + ",";
				}
				userIds = userIds.substring(0,userIds.length() - 1);
				
				map.put("userIds", userIds);
				String result = HttpUtil.doPost(TaskSelectUserActivity.this, "task.do?method=doStartTask",map);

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
				showTip("任务已开始，请注意关注任务进度");
				// finish closes the screen only on success; on failure the user stays and can
				// submit again.
				finish();
			} else if (result.equals("error")) {
				showTip("未能开始任务，系统错误");
			} else {
				showTip(result);
			}
		}
	}

}
