// Stand-in for the Umeng social SDK (com.umeng.socialize): not the real SDK. QQ sign-in is a
// sign-in service that is not rebuilt: it is cancelled unless a test supplies an account here.
package com.umeng.socialize.controller;

/** Hands out the social service; holds the account a test supplies (none by default). */
public class UMServiceFactory {
	private static String[] testAccount;

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}

	/** Test hook: the next QQ sign-ins succeed as this account. */
	public static synchronized void setTestAccount(String uid, String token, String nickName, String headUrl, String gender) {
		testAccount = new String[] { uid, token, nickName, headUrl, gender };
	}

	/** Test hook: back to the default, where QQ sign-in is cancelled. */
	public static synchronized void clearTestAccount() {
		testAccount = null;
	}

	static synchronized String[] account() {
		return testAccount;
	}
}
