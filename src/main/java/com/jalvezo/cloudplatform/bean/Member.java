package com.jalvezo.cloudplatform.bean;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户
 */
public class Member extends Entity {
	private String username;
	private String password;//明文，用于自动登录
	private String pwd;//RSA加密后的密码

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

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * 解析登录返回的用户信息
	 */
	public static Member parse(JSONObject json) throws IOException {
		Member member = new Member();
		try {
			member.setId(json.getLong("id"));
			member.setUsername(json.optString("username", null));
		} catch (JSONException e) {
			throw new IOException("登录返回无用户信息", e);
		}
		return member;
	}
}
