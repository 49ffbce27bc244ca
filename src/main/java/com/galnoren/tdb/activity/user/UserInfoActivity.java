/*
 * Shows one user's profile, chosen by the userId extra. The profile is fetched again on every
 * resume, so changes saved in the edit screen appear on return. DataTask posts the id in the
 * background and keeps the returned map in the user field. On the UI thread it then fills the
 * views, or shows the server's message or a failure tip. The edit button appears only when the id
 * matches the logged-in user.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.nortavo.tdb.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户资料（extra userId）；当前登录用户可进入编辑。
 */
public class UserInfoActivity extends BaseActivity {

	String userId;
	Map<String, String> user;
	AsyncLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		userId = getIntent().getStringExtra("userId");
		// The current user's Integer id is turned into a string to compare with the extra; a
		// missing extra hides the edit button.
		boolean self = userId != null && userId.equals("" + getCurrentUser().getId());
		findViewById(R.id.contentButton).setVisibility(self ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataTask task = new DataTask();
		showWaitTranslate("正在加载用户信息...", task);
		task.execute();
	}

	public void toEdit(View view) {
		startActivity(new Intent(this, UserInfoEditActivity.class));
	}

	class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", userId);
				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(UserInfoActivity.this, "user.do?method=getById", map));
				if (result.isSuccess()) {
					// user is written on the background thread and read only in onPostExecute,
					// which runs after doInBackground has returned.
					user = result.getMapList();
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
				setTextView(R.id.txtNickName, user.get("nickName"));
				setTextView(R.id.txtSex, user.get("sex"));
				setTextView(R.id.txtLevel, user.get("level"));
				setTextView(R.id.txtUserDesc, user.get("userDesc"));
				// isVip must be exactly "1" for the member badge to show; null or any other value
				// hides it.
				findViewById(R.id.imgHuiyuan).setVisibility("1".equals(user.get("isVip")) ? View.VISIBLE : View.GONE);
				loader.displayImage(user.get("headFilePath"), (ImageView) findViewById(R.id.imgHead));
			} else if (result.equals("error")) {
				showTip("加载用户信息失败");
			} else {
				showTip(result);
			}
		}
	}
}
