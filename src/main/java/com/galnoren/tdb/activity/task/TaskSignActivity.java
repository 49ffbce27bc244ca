/*
 * Shows a task's sign-up details from the launching intent and lets the user sign up after
 * confirming in a dialog. onCreate copies every extra into data. data fills the labels, supplies
 * the phone number for toTel, and is handed on in full to TaskSignSuccessActivity when SubmitTask
 * succeeds. The dialog field holds the open confirmation dialog and is set to null when that
 * dialog is dismissed.
 */
package com.galnoren.tdb.activity.task;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 报名界面
 * 
 */
public class TaskSignActivity extends BaseActivity {

	String id,name;
	
	Map<String,String> data = new HashMap<String, String>();
	
	Dialog dialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_sign);
		
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		
		// Requires the intent to carry extras. Each one is read with getStringExtra, so an extra
		// that is not a String is stored as null.
		Iterator<String> it = getIntent().getExtras().keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			String value = getIntent().getStringExtra(key);
			data.put(key, value);
		}
		
		
		setTextView(R.id.txtName, name);
		setTextView(R.id.txtStartDate, "报名截止时间："+data.get("fmStartDate"));  
		setTextView(R.id.txtWorkDate, "工作时间："+data.get("fmStartDate")+" ~ "+data.get("fmEndDate"));  
		setTextView(R.id.txtWorkTime, "工作时段："+data.get("fmStartTime")+" ~ "+data.get("fmEndTime"));  
		setTextView(R.id.txtPhone, data.get("fmPhone"));  
		setTextView(R.id.txtQQ, data.get("fmQQ"));  
		
	}
	
	public void doBaoMing(View v){
		View view = getLayoutInflater().inflate(R.layout.task_info_baoming_dialog, null);
		// The inflated view is the dialog's content, so its buttons are looked up through the
		// dialog.
		dialog = showDialog(view);
		
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
			}
		});
		
		dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed before the request starts, so only the wait screen shows
				// while the request runs.
				dialog.dismiss();
				dialog = null;
				
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在报名，请稍后...", task);
				task.execute();
			}
		});
		
	}
	
	public void cancel(View view){
		dialog.dismiss();
		dialog = null;
	}
	
	public void toTel(View view){
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+data.get("fmPhone")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				String result = HttpUtil.doPost(TaskSignActivity.this, "task.do?method=saveSign",
						map);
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
				Intent intent  =new Intent(TaskSignActivity.this,TaskSignSuccessActivity.class);
				// Forwards every copied extra, so the success screen gets the same task fields
				// this screen received.
				Iterator<String> it2 = data.keySet().iterator();
				while(it2.hasNext()){
					String key = it2.next();
					String value = data.get(key);
					intent.putExtra(key, value);
				}
				startActivity(intent);
				// finish removes this screen, so going back from the success screen skips it.
				finish();
			} else if (result.equals("error")) {
				showTip("报名失败！");
			} else {
				showTip(result);
			}
		}

	}
	
}
