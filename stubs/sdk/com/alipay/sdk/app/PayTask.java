// Stand-in for the Alipay SDK (com.alipay.sdk.app): not the real SDK. Payment is not rebuilt: it
// answers "cancelled" (6001) unless a test calls PayTask.setTestPaid(true); nothing in the app does.
package com.alipay.sdk.app;

import android.app.Activity;

/** Pays an order; call off the UI thread. */
public class PayTask {
	private static boolean testPaid;

	public PayTask(Activity activity) {
	}

	/** Test hook: true makes the following payments succeed (9000). */
	public static synchronized void setTestPaid(boolean paid) {
		testPaid = paid;
	}

	private static synchronized boolean isTestPaid() {
		return testPaid;
	}

	/** Returns the result string resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo) {
		if (isTestPaid()) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
