/*
 * Carries a user's account details (name, group, password level, a phone string and the en_chpwd
 * int) with a toString that prints every field.
 */
package com.example.sslvpn_android_sdk;

public class UserInfo {
	
	private String username;
	private String group_name;
	private int password_level;
	private int en_chpwd;
	private String phone;
	
	/**
	 * en_chpwd is not a parameter, so after this constructor it stays 0 until setEn_chpwd is
	 * called.
	 */
	public UserInfo(String username, String group_name, int password_level, String phone) {
		super();
		this.username = username;
		this.group_name = group_name;
		this.password_level = password_level;
		this.phone = phone;
	}

	/**
	 * Leaves the strings null and the ints 0; toString then shows username=null and so on.
	 */
	public UserInfo() {
	}

	public int getEn_chpwd() {
		return en_chpwd;
	}

	public String getGroup_name() {
		return group_name;
	}

	public int getPassword_level() {
		return password_level;
	}

	public String getPhone() {
		return phone;
	}

	public String getUsername() {
		return username;
	}

	public void setEn_chpwd(int en_chpwd) {
		this.en_chpwd = en_chpwd;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public void setPassword_level(int password_level) {
		this.password_level = password_level;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserInfo [username=");
		builder.append(username);
		builder.append(", group_name=");
		builder.append(group_name);
		builder.append(", password_level=");
		builder.append(password_level);
		builder.append(", en_chpwd=");
		builder.append(en_chpwd);
		builder.append(", phone=");
		builder.append(phone);
		builder.append("]");
		return builder.toString();
	}	
}
