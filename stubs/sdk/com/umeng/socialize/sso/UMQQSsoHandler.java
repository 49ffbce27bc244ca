// Stand-in for the Umeng social SDK (com.umeng.socialize): not the real SDK, only the members this app calls.
package com.umeng.socialize.sso;

import android.app.Activity;

/** QQ single sign-on handler; adding it changes nothing in the stand-in. */
public class UMQQSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	public void addToSocialSDK() {
	}
}
