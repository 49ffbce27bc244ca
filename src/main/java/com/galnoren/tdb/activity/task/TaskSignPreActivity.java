/*
 * Collects an ID card number before the user signs up for a task. If the current user already has
 * one, onCreate forwards the launching extras straight to TaskSignActivity and closes. Otherwise
 * submit checks that the field is not empty, and SubmitTask saves the number, refreshes the stored
 * user info and, on success, moves on to TaskSignActivity the same way.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 报名界面
 * 
 */
public class TaskSignPreActivity extends BaseActivity {
	
	UserInfo user = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_sign_pre);
		
		user = getCurrentUser();
		
		// The layout is already set, but finish right after starting TaskSignActivity closes this
		// screen for a user whose ID number is on record.
		if(user != null && StringUtil.stringNotNull(user.getIdNo())){
			Intent intent = new Intent(this, TaskSignActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			finish();
		}
	}
	
	public void submit(View view){
		if(!StringUtil.stringNotNull(getTextView(R.id.txtIDNo).getText().toString())){
			showTip("请输入身份证号码");
			return;
		}
		SubmitTask task = new SubmitTask();
		showWaitTranslate("正在保存，请稍后...", task);
		task.execute();
	}
	
	
	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("idNo", getTextView(R.id.txtIDNo).getText().toString());
				String result = HttpUtil.doPost(TaskSignPreActivity.this, "user.do?method=saveUserIDNo",
						map);
				ActionResult actionResult = ToolUtil.parseResult(result);
				if (actionResult.isSuccess()) {
					
					// After a successful save the current user info is fetched again with the same
					// map, and its message is stored under USER_INFO_KEY. If this second call
					// fails, the result is still "success".
					String result2 = HttpUtil.doPost(TaskSignPreActivity.this, "user.do?method=getCurrentUserInfo",
							map);
					ActionResult actionResult2 = ToolUtil.parseResult(result2);
					if(actionResult2.isSuccess()){
						DataUtil.putString(TaskSignPreActivity.this, SysConstant.USER_INFO_KEY, actionResult2.getMessage());
					}
					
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
				Intent intent = new Intent(TaskSignPreActivity.this, TaskSignActivity.class);
				// Passes on the extras this screen received, just as onCreate does for a user who
				// already has an ID number.
				intent.putExtras(getIntent().getExtras());
				
				startActivity(intent);
				finish();
			} else if (result.equals("error")) {
				showTip("保存身份证号失败");
			} else {
				showTip(result);
			}
		}

	}
	
	
	
	
}
