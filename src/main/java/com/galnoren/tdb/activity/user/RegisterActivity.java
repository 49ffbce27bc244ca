/*
 * Registers a new account by phone: an SMS code, a nickname and a password typed twice are posted
 * to the server. getCode posts the phone number through GetCodeTask; on success a background
 * thread counts down 60 seconds through textHandler while the code button cannot be clicked.
 * doRegister checks the fields in order and runs RegisterTask, which posts them and closes the
 * screen on success. Both tasks reduce the reply to "success", the server's message, or "error"
 * for any exception, and onPostExecute picks the tip from that.
 */
package com.galnoren.tdb.activity.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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
 * 用户注册
 *
 */
public class RegisterActivity extends BaseActivity {
	EditText txtPhone;
	EditText txtPwd1;
	EditText txtPwd2;
	EditText txtCode;
	EditText txtNickName;
	
	Button btncode;
	Button showToastShort;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_register);

		this.txtCode = (EditText) this.findViewById(R.id.txtCode);
		this.btncode = (Button) this.findViewById(R.id.button);
		this.txtPhone = (EditText) this.findViewById(R.id.txtPhone);
		this.txtPwd1 = (EditText) this.findViewById(R.id.txtPwd1);
		this.txtPwd2 = (EditText) this.findViewById(R.id.txtPwd2);
		this.txtNickName = (EditText) this.findViewById(R.id.txtNickName);
	}
	
	/**
	 * Only checks that a phone number is typed; its format is left to the server.
	 */
	public void getCode(View view){
		if (StringUtil.stringNotNull(txtPhone.getText().toString())) {
			GetCodeTask task = new GetCodeTask();
			this.showWaitTranslate("\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801...", task);
			task.execute();
		} else {
			showTip("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
		}
	}
	
	/**
     * 验证码倒计时显示
     */
    Handler textHandler = new Handler(){
    	// msg.what is the seconds left. The thread sends 60 down to 1, so 60 through 2 show the
    	// countdown text and 1 restores the resend label and makes the button clickable again.
    	public void handleMessage(Message msg) {
    		if(msg.what <= 1){
    			btncode.setText("\u91cd\u65b0\u53d1\u9001");
    			btncode.setClickable(true);
    		} else {
    			btncode.setText(msg.what + "\u79d2\u540e\u53ef\u91cd\u53d1");
    		}
    	}
    };
    
    /**
     * 获取短信验证码
     */
    class GetCodeTask extends AsyncTask {
		/**
		 * Reads txtPhone here, posts it to user.do?method=getCode and maps the parsed reply to a
		 * status string.
		 */
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("phone", txtPhone.getText().toString());
				String postDate = HttpUtil.doPost(RegisterActivity.this, "user.do?method=getCode", param);

				ActionResult ar = ToolUtil.parseResult(postDate);
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			}catch (Exception e) {
				e.printStackTrace();
				
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			RegisterActivity.this.hideWait();

			if (result.equals("success")) {
				RegisterActivity.this.showTip("\u5df2\u5411\u60a8\u7684\u624b\u673a\u53d1\u9001\u9a8c\u8bc1\u7801\uff0c\u6ce8\u610f\u67e5\u6536");
				
				// Sleeps before each message, so 60 appears one second after the code is sent and
				// the button unlocks about 60 seconds later.
				new Thread(){
					int count = 60;
					public void run() {
						while(count > 0){
							try {
								Thread.sleep(1000);
							} catch (Exception e) {}
							textHandler.sendEmptyMessage(count);
							count--;
						}
					}
				}.start();
				// Runs right after start; the first message is a second away, so the button is
				// locked before it can be tapped again.
				btncode.setClickable(false);
			} else if (result.equals("error")) {
				RegisterActivity.this.showTip("\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801\u5931\u8d25");
			} else {
				RegisterActivity.this.showTip(result);
			}
		}
	}
    
	/**
	 * Checks nickname, phone, code, password and confirmation for emptiness in that order, then
	 * that the two passwords match; only the first failing check is reported.
	 */
	public void doRegister(View view) {
		if (!StringUtil.stringNotNull(txtNickName.getText().toString())) {
			showTip("\u8bf7\u8f93\u5165\u6635\u79f0");
		} else if (!StringUtil.stringNotNull(txtPhone.getText().toString())) {
			showTip("\u8bf7\u8f93\u5165\u624b\u673a\u53f7");
		} else if (!StringUtil.stringNotNull(txtCode.getText().toString())) {
			showTip("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
		} else if (!StringUtil.stringNotNull(txtPwd1.getText().toString())) {
			showTip("\u8bf7\u8f93\u5165\u5bc6\u7801");
		} else if (!StringUtil.stringNotNull(txtPwd2.getText().toString())) {
			showTip("\u8bf7\u8f93\u5165\u786e\u8ba4\u5bc6\u7801");
		} else if (!txtPwd1.getText().toString().equals(txtPwd2.getText().toString())) {
			showTip("\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4");
		} else {
			RegisterActivity.RegisterTask task = new RegisterActivity.RegisterTask();
			this.showWaitTranslate("\u6b63\u5728\u6ce8\u518c\uff0c\u8bf7\u7a0d\u540e...", task);
			task.execute();
		}
	}

	/**
	 * Posts phone, code, the first password and nickname to user.do?method=doRegister, with the
	 * same three-way status as GetCodeTask.
	 */
	class RegisterTask extends AsyncTask {
		public String doInBackground(String[] params) {
			String result = "";
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("phone", txtPhone.getText().toString());
				param.put("code", txtCode.getText().toString());
				param.put("pwd", txtPwd1.getText().toString());
				param.put("nickName", txtNickName.getText().toString());
				
				String postDate = HttpUtil.doPost(RegisterActivity.this, "user.do?method=doRegister", param);

				ActionResult ar = ToolUtil.parseResult(postDate);
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			}catch (Exception e) {
				e.printStackTrace();
				
				result = "error";
			}
			return result;
		}

		protected void onPostExecute(String result) {
			RegisterActivity.this.hideWait();

			if (result.equals("success")) {
				RegisterActivity.this.showTip("\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u4f7f\u7528\u65b0\u8d26\u53f7\u767b\u5f55");
				// Success closes the screen and returns to the screen that opened it, such as the
				// one reached through LoginActivity.toRegister.
				RegisterActivity.this.finish();
			} else if (result.equals("error")) {
				RegisterActivity.this.showTip("\u6ce8\u518c\u5931\u8d25");
			} else {
				RegisterActivity.this.showTip(result);
			}
		}
	}
}
