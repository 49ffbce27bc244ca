package com.galnoren.tdb.util.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.galnoren.tdb.util.SysConstant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Alipay payment: builds the order info, pays through the Alipay SDK off the UI thread and posts
 * message 1 with the SDK's result string to the caller's handler.
 */
public class AlipayUtil {
	public static final int SDK_PAY_FLAG = 1;

	private Context context;
	private String memberId;
	private String prefix;
	private String orderNo = "";

	/** prefix: T task, C recharge, K membership. */
	public AlipayUtil(Context context, String memberId, String prefix) {
		this.context = context;
		this.memberId = memberId;
		this.prefix = prefix;
	}

	public void pay(String title, String desc, String money, final Handler handler) {
		orderNo = prefix + memberId + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
		final String orderInfo = "partner=\"" + SysConstant.PARTNER_ID + "\"&out_trade_no=\"" + orderNo
				+ "\"&subject=\"" + title + "\"&body=\"" + desc + "\"&total_fee=\"" + money
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		new Thread() {
			public void run() {
				String result = new PayTask((Activity) context).pay(orderInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** Order number of the last pay(), "" before any. */
	public String getOrderNo() {
		return orderNo;
	}
}
