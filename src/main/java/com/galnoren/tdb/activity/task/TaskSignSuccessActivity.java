/*
 * Shows a confirmation screen filled entirely from the extras of the intent that opened it: the
 * task name, work dates and hours, the publisher and the phone number. The intent is kept in a
 * field so the dial button can read the phone extra again.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

/**
 * 报名成功：显示 TaskSignActivity 传来的任务与发布人信息。
 */
public class TaskSignSuccessActivity extends BaseActivity {

	/**
	 * The intent that started this screen, stored in onCreate; toTel reads the phone number from
	 * it, so it must be set before any click.
	 */
	Intent data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_sign_success);
		data = getIntent();

		setTextView(R.id.txtTip, "报名成功，请等待发布人确认");
		setTextView(R.id.txtName, data.getStringExtra("name"));
		setTextView(R.id.txtWorkDate, "工作时间：" + data.getStringExtra("fmStartDate") + " ~ " + data.getStringExtra("fmEndDate"));
		setTextView(R.id.txtWorkTime, "工作时段：" + data.getStringExtra("fmStartTime") + " ~ " + data.getStringExtra("fmEndTime"));
		setTextView(R.id.txtNickName, "发布人：" + data.getStringExtra("nickName"));
		setTextView(R.id.txtPhone, "联系电话：" + data.getStringExtra("fmPhone"));
	}

	public void toTel(View view) {
		// ACTION_DIAL only opens the dialer with the number filled in, and the user still places
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.getStringExtra("fmPhone")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void back(View view) {
		finish();
	}
}
