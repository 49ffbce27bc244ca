// Stand-in for the Umeng social SDK (com.umeng.socialize): not the real SDK. Without an account
// from UMServiceFactory.setTestAccount, authorization starts and is then cancelled.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/** Authorization and profile of a social platform account; results come on the main thread. */
public class UMSocialService {
	private final Handler handler = new Handler(Looper.getMainLooper());

	UMSocialService() {
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		final String[] account = UMServiceFactory.account();
		listener.onStart(platform);
		handler.post(new Runnable() {
			public void run() {
				if (account == null) {
					listener.onCancel(platform);
				} else {
					Bundle value = new Bundle();
					value.putString("uid", account[0]);
					value.putString("access_token", account[1]);
					listener.onComplete(value, platform);
				}
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		final String[] account = UMServiceFactory.account();
		listener.onStart();
		handler.post(new Runnable() {
			public void run() {
				if (account == null) {
					listener.onComplete(40000, null);
				} else {
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("uid", account[0]);
					info.put("screen_name", account[2]);
					info.put("profile_image_url", account[3]);
					info.put("gender", account[4]);
					listener.onComplete(200, info);
				}
			}
		});
	}
}
