/*
 * Sends user feedback. submit checks the content box, shows a wait dialog and runs SaveTask, which
 * posts the content and contact to sys.do?method=saveFeedBack. On success a thank-you tip shows
 * and the screen closes; otherwise the server message or a failure tip shows and the text stays
 * for another try.
 */
package com.galnoren.tdb.activity.sys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈。
 */
public class FeedBackActivity extends BaseActivity {

	EditText txtContent, txtQQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_feed_back);
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtQQ = (EditText) findViewById(R.id.txtQQ);
	}

	public void submit(View view) {
		if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
			showTip("反馈内容不能为空");
		} else {
			// The task is made before the wait dialog so that cancelling the dialog can cancel it.
			// The contact field may be left empty.
			SaveTask task = new SaveTask();
			showWaitTranslate("正在提交，请稍后...", task);
			task.execute();
		}
	}

	class SaveTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("content", txtContent.getText().toString());
				map.put("contact", txtQQ.getText().toString());
				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(FeedBackActivity.this, "sys.do?method=saveFeedBack", map));
				return result.isSuccess() ? "success" : result.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The wait dialog is closed first on every outcome.
			hideWait();
			if (result.equals("success")) {
				showTip("感谢您的反馈");
				finish();
			} else if (result.equals("error")) {
				showTip("提交失败");
			} else {
				showTip(result);
			}
		}
	}
}
