/*
 * Mutable bean carrying the user, job password, authorization flag, login pair and user code, one
 * getter and setter each, with no checks; strings start as null and the flag starts as false.
 */
package com.velralio.smartprint.setting;

/**
 * User, job password, login and user code handed over by the calling controller app.
 */
public class ControllerPrintSetting {
	private String username;
	private String password;
	/**
	 * The one flag among the fields; isAuthorize() returns false until it is set.
	 */
	private boolean authorize;
	private String loginUsername;
	private String loginPassword;
	private String userCode;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isAuthorize() {
		return authorize;
	}
	public void setAuthorize(boolean authorize) {
		this.authorize = authorize;
	}
	public String getLoginUsername() {
		return loginUsername;
	}
	public void setLoginUsername(String loginUsername) {
		this.loginUsername = loginUsername;
	}
	public String getLoginPassword() {
		return loginPassword;
	}
	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
}
