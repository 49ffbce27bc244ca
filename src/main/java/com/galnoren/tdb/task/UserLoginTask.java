package com.galnoren.tdb.task;

import android.content.Context;

import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with a login name and password (for a QQ user set by setQqUser: its uid and token). On
 * success the name and password are remembered, the user is stored under "userInfoKey" and
 * SysConstant.isLogin is set; the server's session id is kept by HttpUtil.
 */
public class UserLoginTask extends AsyncTask {

	public interface OnLoginListener {
		void onComplete(ActionResult result);
	}

	private Context context;
	private OnLoginListener listener;
	private UserInfo qqUser;
	private ActionResult result;

	public UserLoginTask(Context context, OnLoginListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setQqUser(UserInfo qqUser) {
		this.qqUser = qqUser;
	}

	@Override
	public String doInBackground(String... params) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("loginName", params[0]);
		map.put("loginPwd", params[1]);
		if (qqUser != null) {
			map.put("qq", "1");
			map.put("nickName", qqUser.getNickName());
			map.put("headFilePath", qqUser.getHeadFilePath());
			map.put("sex", qqUser.getSex());
		}
		try {
			result = ToolUtil.parseResult(HttpUtil.doPost(context, "user.do?method=login", map));
			if (result.isSuccess()) {
				DataUtil.putString(context, SysConstant.rememberLoginNameKey, params[0]);
				DataUtil.putString(context, SysConstant.rememberLoginPwdKey, params[1]);
				DataUtil.putString(context, SysConstant.USER_INFO_KEY, result.getMessage());
				SysConstant.isLogin = true;
			}
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
			result = new ActionResult(false, "登录失败，请检查网络");
			return "error";
		}
	}

	@Override
	protected void onPostExecute(String s) {
		listener.onComplete(result);
	}
}
