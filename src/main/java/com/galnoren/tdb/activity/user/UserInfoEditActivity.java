/*
 * Edits the logged-in user's nickname, sex and description, starting from the stored current user.
 * selectSex offers two choices in a dialog. submit checks that nickname and sex are non-empty
 * before SaveTask posts all three values. On success the server's message is stored under
 * USER_INFO_KEY as the new current user, ACTION_LOGIN_OVER is broadcast and the screen closes. On
 * failure the screen stays open with a tip.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑当前用户的昵称、性别和简介。
 */
public class UserInfoEditActivity extends BaseActivity {

	EditText txtNickName, txtUserDesc;
	TextView selectSex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_edit);
		txtNickName = (EditText) findViewById(R.id.txtNickName);
		txtUserDesc = (EditText) findViewById(R.id.txtUserDesc);
		selectSex = (TextView) findViewById(R.id.selectSex);
		UserInfo user = getCurrentUser();
		txtNickName.setText(user.getNickName());
		txtUserDesc.setText(user.getUserDesc());
		selectSex.setText(user.getSex());
	}

	public void selectSex(View view) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String s : new String[] { "男", "女" }) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", s);
			list.add(m);
		}
		// The current text is passed as the selected value, and itemClick writes the picked name
		// back into selectSex.
		showSelectDialog("选择性别", "name", list, selectSex.getText().toString(), true, new OnSelectListener() {
			@Override
			public void itemClick(int index, String value) {
				selectSex.setText(value);
			}
		});
	}

	public void submit(View view) {
		// Checks run in order, so an empty nickname is reported before a missing sex, and only one
		// tip shows per tap.
		if (!StringUtil.stringNotNull(txtNickName.getText().toString())) {
			showTip("昵称不能为空");
		} else if (!StringUtil.stringNotNull(selectSex.getText().toString())) {
			showTip("请选择性别");
		} else {
			SaveTask task = new SaveTask();
			showWaitTranslate("正在保存，请稍后...", task);
			task.execute();
		}
	}

	class SaveTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// The views are read when the task runs, so the values sent are those present at
				// that moment.
				map.put("nickName", txtNickName.getText().toString());
				map.put("sex", selectSex.getText().toString());
				map.put("userDesc", txtUserDesc.getText().toString());
				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(UserInfoEditActivity.this, "user.do?method=updateUser", map));
				if (result.isSuccess()) {
					// On success the message carries the updated user, which replaces the stored
					// current-user value.
					DataUtil.putString(UserInfoEditActivity.this, SysConstant.USER_INFO_KEY, result.getMessage());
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
			hideWait();
			if (result.equals("success")) {
				showTip("保存成功");
				// The broadcast is sent only after the stored user has been replaced, and before
				// the screen closes.
				sendBroadcast(new Intent(SysConstant.ACTION_LOGIN_OVER));
				finish();
			} else if (result.equals("error")) {
				showTip("保存失败");
			} else {
				showTip(result);
			}
		}
	}
}
