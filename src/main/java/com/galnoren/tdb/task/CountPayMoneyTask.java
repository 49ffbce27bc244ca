/*
 * Posts the task id to the server in the background and gives the parsed result to the listener on
 * the UI thread. A network or parse exception becomes a failed result with its own message. A
 * server refusal arrives as the parsed result with success false.
 */
package com.galnoren.tdb.task;

import android.content.Context;

import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server what a saved task costs; on success the amount is the result's message.
 */
public class CountPayMoneyTask extends AsyncTask {

	public interface OnCountPayMoneyListener {
		void onComplete(ActionResult result);
	}

	private Context context;
	private String taskId;
	private OnCountPayMoneyListener listener;
	private ActionResult result;

	public CountPayMoneyTask(Context context, String taskId, OnCountPayMoneyListener listener) {
		this.context = context;
		this.taskId = taskId;
		this.listener = listener;
	}

	@Override
	public String doInBackground(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("taskId", taskId);
		try {
			result = ToolUtil.parseResult(HttpUtil.doPost(context, "task.do?method=countPayMoney", map));
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
			result = new ActionResult(false, "获取支付金额失败");
			return "error";
		}
	}

	@Override
	protected void onPostExecute(String s) {
		// The listener receives result whatever the status string says, so it must check isSuccess
		// itself.
		listener.onComplete(result);
	}
}
