package com.elvilor.s520watch.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account: login name (the watch's serial) and password.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String LoginName;
	private String PassWord;

	public String getLoginName() {
		return LoginName;
	}

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public String getPassWord() {
		return PassWord;
	}

	public void setPassWord(String passWord) {
		PassWord = passWord;
	}

	/** Reads {"LoginName":..,"PassWord":..}. */
	public static User parseSimpleUserInfo(JSONObject jo) throws JSONException {
		User u = new User();
		u.LoginName = jo.getString("LoginName");
		u.PassWord = jo.optString("PassWord");
		return u;
	}

	public static JSONObject generateSimpleUserInfoWithJson(String loginName, String passWord) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("LoginName", loginName);
			jo.put("PassWord", passWord);
		} catch (JSONException e) {
		}
		return jo;
	}
}
