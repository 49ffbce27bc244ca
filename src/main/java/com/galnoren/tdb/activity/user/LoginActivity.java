/*
 * Signs a user in either with a typed login name and password or through QQ authorization via the
 * Umeng social SDK; both paths end in UserLoginTask. For QQ, the uid and access token from the
 * authorization become qqUser's login name and password, and the profile fetched next adds
 * picture, nickname and gender before the task runs. On success both paths set
 * SysConstant.isLogin, broadcast SysConstant.ACTION_LOGIN_OVER and close the screen; on failure
 * they show the result's message.
 */
package com.galnoren.tdb.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.UserLoginTask;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.util.Map;

public class LoginActivity extends BaseActivity {
	EditText txtLoginName;
	EditText txtLoginPwd;
	/**
	 * One Umeng service, created under the descriptor com.umeng.login, serves both the
	 * authorization and the profile fetch.
	 */
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	/**
	 * Filled in two steps: credentials in the authorization callback, profile fields in the
	 * profile callback; the same instance is reused if QQ login is tapped again.
	 */
	UserInfo qqUser = new UserInfo();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login2);

		this.txtLoginName = (EditText) this.findViewById(R.id.txtLoginName);
		this.txtLoginPwd = (EditText) this.findViewById(R.id.txtLoginPwd);
	}

	public void toRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Registers the QQ SSO handler on each tap, then authorizes; the profile fetch and the login
	 * run only from onComplete, after authorization succeeds.
	 */
	public void doQQLogin(View view) {
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		mController.doOauthVerify(this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				LoginActivity.this.showTip("\u6388\u6743\u5f00\u59cb");
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				LoginActivity.this.showTip("\u6388\u6743\u5b8c\u6210");
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				LoginActivity.this.showTip("\u6388\u6743\u5b8c\u6210");

				// The QQ uid and access token are passed to UserLoginTask as the login name and
				// password.
				qqUser.setLoginName(value.getString("uid"));
				qqUser.setLoginPwd(value.getString("access_token"));

				mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
						LoginActivity.this.showTip("\u83b7\u53d6\u5e73\u53f0\u6570\u636e\u5f00\u59cb...");
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Any other status is only printed, so no login is attempted and the user
						// sees no tip.
						if (status == 200 && info != null) {
							qqUser.setHeadFilePath(info.get("profile_image_url").toString());
							qqUser.setNickName(info.get("screen_name").toString());
							qqUser.setSex(info.get("gender").toString());

							UserLoginTask t = new UserLoginTask(LoginActivity.this, new UserLoginTask.OnLoginListener() {
								public void onComplete(ActionResult result) {
									hideWait();

									if (result.isSuccess()) {
										showTip("\u767b\u5f55\u6210\u529f");
										SysConstant.isLogin = true;

										Intent intent = new Intent(SysConstant.ACTION_LOGIN_OVER);
										sendBroadcast(intent);
										
										finish();
									} else {
										showTip(result.getMessage());
									}
								}
							});

							// setQqUser hands the task the profile fields alongside the uid and
							// token given to execute.
							t.setQqUser(qqUser);
							showWaitTranslate("\u6b63\u5728\u767b\u5f55\uff0c\u8bf7\u7a0d\u540e...", t);
							t.execute(qqUser.getLoginName(), qqUser.getLoginPwd());

						} else {
							System.out.println("\u53d1\u751f\u9519\u8bef\uff1a" + status);
						}
					}
				});

			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				LoginActivity.this.showTip("\u6388\u6743\u53d6\u6d88");
			}
		});

	}

	/**
	 * Checks the name, then the password, and prompts for the first empty one; only with both
	 * filled does UserLoginTask run with them in that order.
	 */
	public void doLogin(View view) {
		String loginName = txtLoginName.getText().toString();
		String loginPwd = txtLoginPwd.getText().toString();

		if (!StringUtil.stringNotNull(loginName)) {
			showTip("\u8bf7\u8f93\u5165\u767b\u5f55\u540d");
		} else if (!StringUtil.stringNotNull(loginPwd)) {
			showTip("\u8bf7\u8f93\u5165\u767b\u5f55\u5bc6\u7801");
		} else {
			UserLoginTask t = new UserLoginTask(this, new UserLoginTask.OnLoginListener() {
				public void onComplete(ActionResult result) {
					hideWait();

					if (result.isSuccess()) {
						showTip("\u767b\u5f55\u6210\u529f");
						SysConstant.isLogin = true;

						Intent intent = new Intent(SysConstant.ACTION_LOGIN_OVER);
						sendBroadcast(intent);
						
						finish();
					} else {
						showTip(result.getMessage());
					}
				}
			});

			showWaitTranslate("\u6b63\u5728\u767b\u5f55\uff0c\u8bf7\u7a0d\u540e...", t);
			t.execute(loginName, loginPwd);
		}
	}
}
