/*
 * Lets the signed-in user change the password. submit checks the three fields in order and shows
 * the first problem as a tip. Only when every check passes does it start DataTask behind a wait
 * message. DataTask posts the old and new passwords and reduces the reply to one string, which
 * onPostExecute turns into a tip, closing the screen on success.
 */
package com.galnoren.tdb.activity.user;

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

public class UpdatePwdActivity extends BaseActivity {
	
	EditText txtOldPwd;
	EditText txtNewPwd1;
	EditText txtNewPwd2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_update_pwd);
		
		txtOldPwd = (EditText) findViewById(R.id.txtOldPwd);
		txtNewPwd1 = (EditText) findViewById(R.id.txtNewPwd1);
		txtNewPwd2 = (EditText) findViewById(R.id.txtNewPwd2);
	}
	
	public void submit(View v){
		if(!StringUtil.stringNotNull(txtOldPwd.getText().toString())){
			this.showTip("原密码不能为空");
		}else if(!StringUtil.stringNotNull(txtNewPwd1.getText().toString())){
			this.showTip("新密码不能为空");
		}else if(!StringUtil.stringNotNull(txtNewPwd2.getText().toString())){
			this.showTip("确认密码不能为空");
		}else if(!txtNewPwd1.getText().toString().equals(txtNewPwd2.getText().toString())){
			this.showTip("两次输入的密码不一致");
		}else{
			DataTask task = new DataTask();
			this.showWaitTranslate("正在修改密码，请稍后...", task);
			task.execute();
		}
	}
	
	
	class DataTask extends AsyncTask {
		public String doInBackground(String[] args) {
			String result = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				
				// Only the first new-password field is sent, since submit has already checked that
				// the second equals it.
				params.put("newPwd", txtNewPwd1.getText().toString());
				params.put("oldPwd", txtOldPwd.getText().toString());
				

				String json = HttpUtil.doPost(UpdatePwdActivity.this,
						"user.do?method=updatePwd", params);
				ActionResult ar = ToolUtil.parseResult(json);
				// The result is "success", the server's own message, or "error" for any thrown
				// exception; a server message that is literally "success" or "error" would be read
				// as those cases.
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// The wait shown in submit is hidden first, so every outcome clears it.
			UpdatePwdActivity.this.hideWait();
			if (result.equals("success")) {
				UpdatePwdActivity.this.showTip("密码修改成功，下次请使用新密码登录");
				UpdatePwdActivity.this.finish();
			} else {
				if(result.equals("error")){
					UpdatePwdActivity.this.showTip("密码修改失败");
				}else{
					UpdatePwdActivity.this.showTip(result);
				}
			}
			
		}
	}
}
