/*
 * Holds the user's fields with getters and setters. UserLoginTask also uses it to pass a QQ user's
 * nickname, head picture and sex to the login request, and UserInfoActivity compares getId with a
 * string user id.
 */
package com.galnoren.tdb.model;

/**
 * The logged-in user, kept as JSON under SysConstant.USER_INFO_KEY.
 */
public class UserInfo {

	/**
	 * An Integer, so it can be null; "" + id then yields "null", which matches no real id string.
	 */
	private Integer id;
	private String loginName;
	private String loginPwd;
	private String nickName;
	private String headFilePath;
	private String sex;
	private String userDesc;
	private String isVip;
	private String idNo;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadFilePath() {
		return headFilePath;
	}

	public void setHeadFilePath(String headFilePath) {
		this.headFilePath = headFilePath;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getIsVip() {
		return isVip;
	}

	public void setIsVip(String isVip) {
		this.isVip = isVip;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}
}
