// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): not the real SDK. Registering an
// app only records its id, readable through getRegisteredAppId().
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/** Makes IWXAPI handles and remembers the last app id registered through one. */
public class WXAPIFactory {
	private static String registeredAppId;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				synchronized (WXAPIFactory.class) {
					registeredAppId = id;
				}
				return true;
			}
		};
	}

	/** The app id last passed to registerApp, or null. */
	public static synchronized String getRegisteredAppId() {
		return registeredAppId;
	}
}
