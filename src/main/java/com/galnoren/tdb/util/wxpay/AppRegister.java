/*
 * Broadcast receiver that, for any intent it receives, creates an IWXAPI for the context and
 * registers SysConstant.APP_ID with it; the intent's contents are never read.
 */
package com.galnoren.tdb.util.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnoren.tdb.util.SysConstant;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

		// 将该app注册到微信
		msgApi.registerApp(SysConstant.APP_ID);
	}
}
