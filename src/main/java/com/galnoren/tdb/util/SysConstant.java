/*
 * Holds app-wide constants, plus mutable static fields for login, location, session and server
 * address that any class can read and overwrite as shared process state.
 */
package com.galnoren.tdb.util;

/**
 * @Description: 常量
 */
public class SysConstant {

	public static final int PAGE_SIZE = 20;
	/* 是否开启网络 */
	public static boolean isNetWork = true;

	/* 广播事件 */
	public static final String ACTION_AREA_CHANGE = "area.change";
	/**
	 * Broadcast action names; senders and receivers must use these exact strings for the intents
	 * to match.
	 */
	public static final String ACTION_LOGIN_OVER = "action_login_over";

	/* 状态码 */
	public static final int RESULT_CODE_AREA_SELECTED = 1001;

	/* 存储关键字 */
	// 坐标存储文件
	public static final String TEMP_PROVINCE = "temp_province";
	public static final String TEMP_CITY = "temp_city";
	// 是否登陆
	public static boolean isLogin = false;
	// 当前定位的省市信息
	public static boolean isLocationing = false;
	public static String selectProvince = "";
	public static String selectCity = "";

	/**
	 * Folder name that PathUtil appends to the external storage directory to build its root path.
	 */
	public static final String DIR_ROOT = "tdb";
	public static final String rememberLoginNameKey = "rememberLoginName";
	public static final String rememberLoginPwdKey = "rememberLoginPwd";

	public static final String USER_INFO_KEY = "userInfoKey";

	// 服务器地址
	public static String SERVER_URL = "http://203.0.113.16:7002/TDBServer/";

	// 分享SessionId
	public static String sessionID = "";

	// 默认的时间显示格式
	public static final String TIME_FORMAT_Y_M_D_H_M_S = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_FORMAT_Y_M_D_H_M = "yyyy-MM-dd HH:mm";
	public static final String TIME_FORMAT_M_D = "MM-dd";

	/**
	 * AppRegister registers this value with the IWXAPI whenever its broadcast arrives.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String PARTNER_ID = "YOUR_PARTNER_ID";

}
