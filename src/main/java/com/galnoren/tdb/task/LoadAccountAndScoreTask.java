/*
 * Posts an empty request for the user's balance and score and reads both from the result map.
 * doInBackground keeps the parsed result and returns a status string. onPostExecute calls the
 * listener only on success, so a screen using this task keeps its old values on failure.
 */
package com.galnoren.tdb.task;

import android.content.Context;

import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;

/**
 * Fetches the balance and the score of the logged-in user and hands them to the listener; a
 * failure leaves the listener uncalled.
 */
public class LoadAccountAndScoreTask extends AsyncTask {

	public interface OnLoadListener {
		void onComplete(String account, String score);
	}

	private Context context;
	private OnLoadListener listener;
	private ActionResult result;

	public LoadAccountAndScoreTask(Context context, OnLoadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public String doInBackground(String... params) {
		try {
			result = ToolUtil.parseResult(HttpUtil.doPost(context,
					"account.do?method=getAccountAndScore", new HashMap<String, String>()));
			return result.isSuccess() ? "success" : result.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}

	@Override
	protected void onPostExecute(String s) {
		if ("success".equals(s)) {
			// Either value is null if the server's map lacks that key.
			listener.onComplete(result.getMapList().get("account"), result.getMapList().get("score"));
		}
	}
}
