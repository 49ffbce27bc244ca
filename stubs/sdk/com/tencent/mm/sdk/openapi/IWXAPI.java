// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): not the real SDK, only the members this app calls.
package com.tencent.mm.sdk.openapi;

/** The WeChat API handle. */
public interface IWXAPI {
	boolean registerApp(String appId);
}
