/*
 * Logs a user into the watch service and keeps saved login name and password pairs, most recent
 * first, in the "systemSet" shared preferences under "SimpleUserInfoList". initViews reads that
 * list and picks the entry matching the "Code" intent extra, or else the first entry. It fills the
 * form, and it logs in at once when the stored auto login flag is on. The checkbox listeners
 * rewrite the saved list and the auto login flag, and the button copies the form into LoginName
 * and PassWord before calling login. On a worker thread, login runs the Login call, the token save
 * and the time zone call; on success it stores the user and opens MainActivity.
 */
package com.elvilor.s520watch.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.utils.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Static, so it outlives this activity; while true, initViews skips automatic login and turns
	 * the stored auto login flag off.
	 */
	public static boolean islogout = false;
	private User curUser;
	/**
	 * LoginName and PassWord hold what login sends. Only the button and the remember checkbox
	 * refresh them from the text fields, so an automatic login uses the saved pair.
	 */
	private String PassWord;
	private EditText passWord;
	private String LoginName;
	private EditText userName;
	private TextView but_login;
	private CheckBox login_cb_autoLogin;
	private CheckBox login_cb_remember;
	/**
	 * Saved accounts, newest first; saveUser always puts the user it saves at index 0.
	 */
	private List<User> SimpleUserInfoList = new ArrayList<User>();

	private boolean isAutoLogin = false;


	@Override
	protected void initViews() {

		but_login = (TextView) findViewById(R.id.but_login);
		userName = (EditText) findViewById(R.id.userName);
		passWord = (EditText) findViewById(R.id.passWord);

		but_login.setText(R.string.login);

		login_cb_remember = (CheckBox) findViewById(R.id.login_cb_remember);
		login_cb_autoLogin = (CheckBox) findViewById(R.id.login_cb_autoLogin);

		// Preselects an account by login name. When saved accounts exist but none matches, a new
		// user with this name and an empty password is used.
		String Code = (String) getIntent().getCharSequenceExtra("Code");

		if (hasValueInSharedPreferences("systemSet", "SimpleUserInfoList")) {
			String str = (String) getFromSharedPreferences("systemSet", "SimpleUserInfoList");
			try {
				JSONArray ja = new JSONArray(str);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					User user = User.parseSimpleUserInfo(jo);
					SimpleUserInfoList.add(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (Code != null) {
				for (User u : SimpleUserInfoList) {

					// There is no break, so if two entries share the name, the later one wins.
					if (Code.equals(u.getLoginName())) {
						curUser = u;
					}
				}
				if (curUser == null) {
					curUser = new User();
					curUser.setLoginName(Code);
					curUser.setPassWord("");
				}
			} else {
				curUser = SimpleUserInfoList.isEmpty() ? null : SimpleUserInfoList.get(0);
			}

			if (curUser != null) {
				LoginName = curUser.getLoginName();
				PassWord = curUser.getPassWord();

				// Moves the chosen user to the front of the saved list, so a later launch without
				// a Code picks it again.
				saveUser(curUser);

				userName.setText(LoginName);
				passWord.setText(PassWord);

				if (hasValueInSharedPreferences("systemSet", "isAutoLogin")) {
					// Auto login fires only when the flag exists, is true and islogout is false;
					// otherwise the stored flag is reset to false.
					if (!islogout && (Boolean) getFromSharedPreferences("systemSet", "isAutoLogin")) {

						isAutoLogin = true;
						// This runs before registerListeners, so the auto login listener does not
						// fire for it.
						login_cb_autoLogin.setChecked(isAutoLogin);
						login();

					} else {
						isAutoLogin = false;
						putInSharedPreferences("systemSet", "isAutoLogin", false);
					}
				}

				// Also set before the listeners exist, so checking it here does not rewrite the
				// saved list.
				login_cb_remember.setChecked(true);

			}

		} else if (Code != null) {
			curUser = new User();
			curUser.setLoginName(Code);

			Boolean isFirstRunApplication = ManbuConfig.getFromConfig(context, "isFirstRunApplication", Boolean.class);
			// Prefills the password only when the config value is true; otherwise the password
			// field stays empty.
			if (isFirstRunApplication != null && isFirstRunApplication) {
				// 默认密码123456
				curUser.setPassWord("123456");
				passWord.setText("123456");
			}

			userName.setText(Code);
		}
	}

	/**
	 * Removes entries with the same login name, inserts the user at index 0, then rewrites the
	 * whole list as JSON. Example: with [b, a], saving a gives [a, b].
	 */
	private void saveUser(User user) {
		for (int i = 0; i < SimpleUserInfoList.size(); i++) {
			User u = SimpleUserInfoList.get(i);
			if (u.getLoginName().equals(user.getLoginName())) {
				SimpleUserInfoList.remove(u);
			}
		}
		SimpleUserInfoList.add(0, user);

		JSONArray ja = new JSONArray();
		for (User u : SimpleUserInfoList) {
			JSONObject jo = User.generateSimpleUserInfoWithJson(u.getLoginName(), u.getPassWord());
			ja.put(jo);
		}
		putInSharedPreferences("systemSet", "SimpleUserInfoList", ja.toString());
	}

	@Override
	protected void registerListeners() {

		login_cb_remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking stores the list minus the entry named LoginName; the in-memory
				// SimpleUserInfoList still keeps that entry.
				if (!isChecked) {
					JSONArray ja = new JSONArray();
					// 删除登录账号
					for (User u : SimpleUserInfoList) {
						if (!LoginName.equals(u.getLoginName())) {
							JSONObject jo = User.generateSimpleUserInfoWithJson(u.getLoginName(), u.getPassWord());
							ja.put(jo);
						}
					}
					putInSharedPreferences("systemSet", "SimpleUserInfoList", ja.toString());

					return;
				}

				LoginName = userName.getEditableText().toString();
				PassWord = passWord.getEditableText().toString();

				// Checking saves the form's pair only when both fields have non-blank text.
				if (LoginName == null || LoginName.trim().isEmpty() || PassWord == null || PassWord.trim().isEmpty()) {
					return;
				}
				if (curUser == null) {
					curUser = new User();
				}
				curUser.setLoginName(LoginName);
				curUser.setPassWord(PassWord);

				saveUser(curUser);

			}
		});

		login_cb_autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Uses LoginName and PassWord as last copied, not the current fields; if
					// either is blank, neither the flag nor the list changes.
					if (LoginName != null && !LoginName.trim().isEmpty() && PassWord != null && !PassWord.trim().isEmpty()) {
						if (curUser == null) {
							curUser = new User();
						}
						curUser.setLoginName(LoginName);
						curUser.setPassWord(PassWord);

						saveUser(curUser);

						putInSharedPreferences("systemSet", "isAutoLogin", true);
						isAutoLogin = true;
					}
				} else {
					isAutoLogin = false;
					putInSharedPreferences("systemSet", "isAutoLogin", false);
				}
			}
		});

		but_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LoginName = userName.getEditableText().toString();
				PassWord = passWord.getEditableText().toString();

				login();
			}
		});
	}

	/**
	 * 登录
	 */
	public void login() {
		// Cleared before any check, so even a login rejected for an empty field drops the stored
		// cookies.
		ManbuConfig.putInConfig(context, "cookies", null);
		if (LoginName == null || LoginName.trim().isEmpty()) {
			showToast(false, R.string.tips_login_check_loginNameIsNull);
		} else if (PassWord == null || PassWord.trim().isEmpty()) {
			showToast(false, R.string.tips_login_check_passwordIsNull);
		} else {

			final Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("LoginName", LoginName);
			parms.put("PassWord", PassWord);
			parms.put("Key", ManbuConfig.KEY);

			if (CheckNetWorkState()) {
				showProgressDialog(R.string.tips_onLogining);
				mApiExcutor.excuteOnNewThread(Api.Login, new ApiAction<Boolean>() {
					@Override
					public Boolean request(int apiId) {
						Boolean result = mNetHelper.invoke(Api.getApi(apiId), parms, Boolean.class, context);
						// A token is built and sent only after the server accepts the login. The
						// result then becomes whether that call answered "True", so a failed token
						// save turns the login into a failure.
						if (result != null && result.booleanValue()) {

							// 保存Token
							parms.clear();
							PackageManager pm = context.getPackageManager();
							try {
								PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
								TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
								String imei = mTelephonyMgr.getDeviceId();
								// Joins the device id, a fixed text, the app version code and a
								// suffix; the token is also kept in shared preferences.
								String Token = imei + "_s520watch_examplevendor_" + pi.versionCode + "_pro";
								context.putInSharedPreferences("systemSet", "Token", Token);

								parms.put("Token", Token);
								String tokenResult = mNetHelper.invoke(Api.getApi(Api.SaveAndroidToken), parms, String.class, context);
								ManbuConfig.putInConfig(context, "hasLogined", tokenResult);// 保存是否已经登录！
								result = tokenResult != null && tokenResult.equals("True");

								TimeZone tz = TimeZone.getDefault();
								// getRawOffset is in milliseconds and ignores daylight saving, so
								// UTC+8 gives 28800000 / 60000 = 480 minutes.
								int minutes = tz.getRawOffset() / (1000 * 60);

								parms.clear();
								parms.put("offsetTime", minutes);
								String timeZoneResult = mNetHelper.invoke("SetTimeZone", parms, String.class, context);
								Log.w("SetTimeZone", timeZoneResult);

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The same map built for login is reused, so it is emptied on
								// every path.
								parms.clear();
							}
						}
						return result;
					}

					@Override
					public void response(ReturnValue returnValue) {
						Boolean result = (Boolean) returnValue.result;

						stopProgressDialog();

						if (returnValue.isSuccess) {

							if (curUser == null) {
								curUser = new User();
							}
							curUser.setLoginName(LoginName);
							curUser.setPassWord(PassWord);

							// Stores NetHelper's cookie field into config, replacing the null
							// written at the start of login.
							ManbuConfig.putInConfig(context, "cookies", NetHelper.cook);
							ManbuConfig.putInConfig(context, "Serialnumber", LoginName);
							putInChache("curUser", curUser);

							putInSharedPreferences("systemSet", "curUser", curUser);

							ManbuConfig.curUser = curUser;

							Intent intent = new Intent(context, MainActivity.class);
							// The first-login flag is passed both as an intent extra and in shared
							// preferences.
							intent.putExtra("isFirstLogin", true);

							putInSharedPreferences("systemSet", "isFirstLogin", true);

							context.startNewActivityPageToggle(intent);
							finish();
						} else {
							showToast(false, R.string.tips_login_fail);
						}
					}

					@Override
					public boolean isSuccessed(Boolean result) {
						// Success also needs the returned Boolean to be true, not just a
						// successful call.
						return super.isSuccessed(result) && result;
					}
				}, null);
			}

			// Runs right after the request is queued, not after its answer, so the remember list
			// is updated even when login later fails or there is no network.
			if (login_cb_remember.isChecked()) {
				if (curUser == null) {
					curUser = new User();
				}
				curUser.setLoginName(LoginName);
				curUser.setPassWord(PassWord);

				saveUser(curUser);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ManbuApplication.activityList.clear();

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_login);

		// initViews must run before registerListeners. Its checkbox changes and any auto login
		// then happen without triggering the listeners, and the listeners use the views it finds.
		initViews();
		registerListeners();

		updateView();
	}
}
