/*
 * Lists comments page by page. loadMoreView is given the adapter and dataList, and getData
 * supplies each page by posting the page number, page size and the type extra to the server. Each
 * row holds its user and its task as JSON strings. The adapter parses these whenever it draws a
 * row, to show the head picture, names and task name and to open the user's or the task's page on
 * a tap. The type extra decides both the title and what the server query returns.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的评价（extra type："1" 我发出的评价，"2" 我的任务收到的评价），分页加载。
 */
public class UserCommentActivity extends BaseActivity {
	CustListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;
	AsyncLoader loader;
	String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_comment_list);
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		type = getIntent().getStringExtra("type");
		// Any type other than "2", including a missing extra, gets the title for comments the user
		// wrote.
		setTextView(R.id.txtTitle, "2".equals(type) ? "收到的评价" : "我的评价");

		listView = (CustListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.user_comment_list_render,
				new String[] { "content", "createDateStr" },
				new int[] { R.id.txtContent, R.id.txtCreateDateStr }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Map<String, String> map = dataList.get(position);
				// The user and task columns are JSON text, so they are parsed again each time a
				// row is drawn. They are final so the click listeners below can capture them.
				final Map<String, String> user = ToolUtil.jsonToMap(map.get("user"));
				final Map<String, String> task = ToolUtil.jsonToMap(map.get("task"));
				loader.displayImage(user.get("headFilePath"), (ImageView) view.findViewById(R.id.imgHead));
				setTextView(view, R.id.txtNickName, user.get("nickName"));
				setTextView(view, R.id.txtCompanyName, user.get("companyName"));
				setTextView(view, R.id.txtName, task.get("name"));
				// Listeners are set on every getView call, so a recycled view always opens the
				// user or task of the row it now shows.
				view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserCommentActivity.this, UserInfoActivity.class);
						intent.putExtra("userId", user.get("id"));
						startActivity(intent);
					}
				});
				view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserCommentActivity.this, TaskInfoActivity.class);
						intent.putExtra("asyId", task.get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
		};
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
	}

	@Override
	public List<Map<String, String>> getData(int page) {
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("page", page + "");
			param.put("rows", SysConstant.PAGE_SIZE + "");
			param.put("type", type);
			ActionResult result = ToolUtil.parseResultForPage(HttpUtil.doPost(this, "task.do?method=queryMyComment", param));
			if (result.isSuccess()) {
				// Only the response for page 1 sets the total row count on loadMoreView; later
				// pages leave it as it is.
				if (page == 1)
					loadMoreView.setDataCount(result.getTotal());
				for (Map<String, String> map : result.getResultList()) {
					// Adds the createDateStr column that the adapter binds to txtCreateDateStr,
					// formatted from the raw createDate value.
					map.put("createDateStr", ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a server failure or any exception, so the caller gets null rather than an
		// empty list.
		return null;
	}
}
