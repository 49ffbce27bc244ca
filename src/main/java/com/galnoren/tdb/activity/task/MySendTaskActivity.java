/*
 * Lists the tasks the user published, page by page, through a PullLoadMoreView built on dataList
 * and the adapter. getData posts to task.do?method=queryMySend and adds display fields to each
 * row. A tap routes by status to payment, worker selection, ending the task or task details. Every
 * screen opened from a row is started for result, and any return reloads the list.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.CountPayMoneyTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;
import com.nortavo.tdb.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我发布的任务：待支付的去支付，报名中的去选择工作人员，进行中的去结束任务，已结束的看详情。
 */
public class MySendTaskActivity extends BaseActivity {
	CustListView listView;
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	PullLoadMoreView loadMoreView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_my_send);

		listView = (CustListView) findViewById(R.id.listView);
		adapter = new SimpleAdapter(this, dataList, R.layout.task_my_list_render,
				new String[] { "name", "statusStr", "moneyStr", "createDateStr", "contentTemp" },
				new int[] { R.id.txtName, R.id.txtTaskStatus, R.id.txtMoneyStr, R.id.txtCreateDateStr, R.id.txtContent }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toTask(dataList.get(position));
					}
				});
				return view;
			}
		};
		loadMoreView = new PullLoadMoreView(this, listView, adapter, dataList);
		loadMoreView.init();
	}

	/**
	 * Routes on the row's status string. "1" first asks CountPayMoneyTask for the amount and opens
	 * PayActivity with it. "2" copies seven row fields to TaskSelectUserActivity. "3" passes the
	 * id as taskId to TaskStopActivity. Any other value passes it as asyId to TaskInfoActivity.
	 */
	private void toTask(final Map<String, String> map) {
		String status = map.get("status");
		Intent intent;
		if ("1".equals(status)) {
			CountPayMoneyTask task = new CountPayMoneyTask(this, map.get("id"), new CountPayMoneyTask.OnCountPayMoneyListener() {
				public void onComplete(ActionResult result) {
					hideWait();
					if (result.isSuccess()) {
						Intent pay = new Intent(MySendTaskActivity.this, PayActivity.class);
						pay.putExtra("title", map.get("name"));
						// On success the result's message carries the amount to pay.
						pay.putExtra("money", result.getMessage());
						pay.putExtra("taskId", map.get("id"));
						startActivityForResult(pay, 1);
					} else {
						showTip(result.getMessage());
					}
				}
			});
			showWaitTranslate("正在获取支付信息...", task);
			task.execute();
			// Returns here because PayActivity is opened later from the callback, and intent is
			// unassigned on this branch.
			return;
		} else if ("2".equals(status)) {
			intent = new Intent(this, TaskSelectUserActivity.class);
			for (String key : new String[] { "id", "name", "statusStr", "contentTemp", "moneyStr", "createDateStr", "createUser" })
				intent.putExtra(key, map.get(key));
		} else if ("3".equals(status)) {
			intent = new Intent(this, TaskStopActivity.class);
			intent.putExtra("taskId", map.get("id"));
		} else {
			intent = new Intent(this, TaskInfoActivity.class);
			intent.putExtra("asyId", map.get("id"));
		}
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any return, whatever the request or result code.
		loadMoreView.reload();
	}

	@Override
	public List<Map<String, String>> getData(int currentPage) {
		try {
			Map<String, String> param = new HashMap<String, String>();
			param.put("page", currentPage + "");
			param.put("rows", SysConstant.PAGE_SIZE + "");
			ActionResult result = ToolUtil.parseResultForPage(HttpUtil.doPost(this, "task.do?method=queryMySend", param));
			if (result.isSuccess()) {
				// Only the first page's response sets the total the loader uses.
				if (currentPage == 1)
					loadMoreView.setDataCount(result.getTotal());
				DecimalFormat df = new DecimalFormat("0.00");
				for (Map<String, String> m : result.getResultList()) {
					Map<String, String> other = ToolUtil.jsonToMap(m.get("other"));
					String money = m.get("money");
					try {
						// Formats to two decimals, e.g. "12.5" becomes "12.50". A value that does
						// not parse stays as sent and still gets the pay-unit text from other
						// appended.
						money = df.format(Double.parseDouble(money));
					} catch (Exception e) {
					}
					m.put("moneyStr", money + other.get("fmPayForDesc"));
					m.put("createDateStr", ToolUtil.timeToStr(m.get("createDate"), "yyyy-MM-dd HH:mm:ss") + " 发布");
					String content = m.get("content") == null ? "" : m.get("content");
					// Content over 60 characters is cut to its first 60 plus "...", so 75
					// characters become 63.
					m.put("contentTemp", content.length() > 60 ? content.substring(0, 60) + "..." : content);
					String status = m.get("status");
					m.put("statusStr", "1".equals(status) ? "待支付" : "2".equals(status) ? "正在报名中"
							: "3".equals(status) ? "任务进行中" : "4".equals(status) ? "已结束" : "");
				}
				return result.getResultList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null on a refused call or on any exception.
		return null;
	}
}
