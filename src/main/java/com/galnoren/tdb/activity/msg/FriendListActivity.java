/*
 * Shows the user's friends. onCreate sets up the list and a loading view, then DataTask posts to
 * user.do?method=findFriendList and copies the returned rows into dataList, which the
 * SimpleAdapter reads. Each row shows the nick name, description and level, loads the head picture
 * from headFilePath, and opens UserInfoActivity for that friend on tap.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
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
 * 我的好友列表，点击一行查看该用户资料。
 */
public class FriendListActivity extends BaseActivity {
	ListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	LoadAndResultView loadAndResultView = null;
	AsyncLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_friend_list);
		loader = new AsyncLoader(this, R.drawable.user_head_normal);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.msg_friend_list_render,
				new String[] { "nickName", "userDesc", "level" },
				new int[] { R.id.txtNickName, R.id.txtUserDesc, R.id.txtLevel }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				loader.displayImage(dataList.get(position).get("headFilePath"), (ImageView) view.findViewById(R.id.imgHead));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FriendListActivity.this, UserInfoActivity.class);
						intent.putExtra("userId", dataList.get(position).get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);

		loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
		loadAndResultView.init(this, "正在加载好友...", listView);
		loadAndResultView.showAndStart();
		new DataTask().execute();
	}

	class DataTask extends AsyncTask {
		// The rows of this load; onPostExecute hands them to the adapter's list on the UI thread.
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

		@Override
		public String doInBackground(String... strs) {
			try {
				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(FriendListActivity.this, "user.do?method=findFriendList", new HashMap<String, String>()));
				if (result.isSuccess()) {
					resultList.addAll(result.getResultList());
					return "success";
				}
				return result.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Hidden first so the loading state ends on every outcome, including failure.
			loadAndResultView.hideAndStop();
			if (result.equals("success")) {
				// The list is cleared and refilled in place because the adapter holds this same
				// list object. An empty result shows the no-friends notice instead.
				dataList.clear();
				dataList.addAll(resultList);
				if (dataList.size() == 0)
					loadAndResultView.showNoneResult("您还没有好友哦~");
				else
					adapter.notifyDataSetChanged();
			} else if (result.equals("error")) {
				showTip("加载好友失败");
			} else
				showTip(result);
		}
	}
}
