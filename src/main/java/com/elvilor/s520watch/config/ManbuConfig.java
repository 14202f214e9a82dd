package com.elvilor.s520watch.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.elvilor.s520watch.activity.BaseActivity;
import com.elvilor.s520watch.activity.LoginActivity;
import com.elvilor.s520watch.broadcastreceiver.XSKSystemBroadcastReceiver;
import com.elvilor.s520watch.entity.Device_Geography;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.fragment.BaseFragment;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.JSONHelper;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.RunningTaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, session and current watch (all static).
 */
public class ManbuConfig {

	/** Server host[:port], no scheme; a setting. */
	public static final String S520WATCH_DOMAIN = System.getProperty("s520watch.domain", "");
	/** Sent with Login; a setting. */
	public static final String KEY = System.getProperty("s520watch.key", "");
	public static final String APP_PACKAGE_NAME = "com.elvilor.s520watch";
	public static final String RECORED_URL_BEFORE = "https://" + S520WATCH_DOMAIN + "/Server/Voice.ashx?name=";
	public static final String U_Image_Url_Before = "https://" + S520WATCH_DOMAIN + "/Server/Image.ashx?id";
	public static final String RECORED_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + APP_PACKAGE_NAME + File.separator + "voice" + File.separator;
	/** Device types the app loads; -1 means all. */
	public static final Collection<Integer> allowLoadDeviceStore = Arrays.asList(-1);

	public static volatile long lastOperateTime;
	public static int S520WORK_MODE;
	public static User curUser;
	public static volatile MobileDevicAndLocation CurDevice;
	public static Device_Geography CurGeography;

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("ManbuConfig", Context.MODE_PRIVATE);
	}

	/** The stored value as type, or null when absent. */
	@SuppressWarnings("unchecked")
	public static <T> T getFromConfig(Context ctx, String key, Class<T> type) {
		Object v = prefs(ctx).getAll().get(key);
		if (v == null || type.isInstance(v)) {
			return (T) v;
		}
		try {
			if (CookieStore.class.isAssignableFrom(type)) {
				BasicCookieStore store = new BasicCookieStore();
				JSONArray ja = new JSONArray((String) v);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					BasicClientCookie c = new BasicClientCookie(jo.getString("name"), jo.optString("value"));
					c.setDomain(jo.optString("domain", null));
					c.setPath(jo.optString("path", null));
					c.setExpiryDate(jo.has("expiry") ? new Date(jo.getLong("expiry")) : null);
					c.setVersion(jo.optInt("version"));
					c.setSecure(jo.optBoolean("secure"));
					store.addCookie(c);
				}
				return (T) store;
			}
			return JSONHelper.parseObject(new JSONObject((String) v), type);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Stores value (Boolean, String, a cookie store or a bean as JSON); null removes the key. */
	public static void putInConfig(Context ctx, String key, Object value) {
		SharedPreferences.Editor e = prefs(ctx).edit();
		if (value == null) {
			e.remove(key);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			e.putString(key, (String) value);
		} else if (value instanceof CookieStore) {
			JSONArray ja = new JSONArray();
			try {
				for (Cookie c : ((CookieStore) value).getCookies()) {
					JSONObject jo = new JSONObject().put("name", c.getName()).put("value", c.getValue())
							.put("domain", c.getDomain()).put("path", c.getPath())
							.put("version", c.getVersion()).put("secure", c.isSecure());
					if (c.getExpiryDate() != null) {
						jo.put("expiry", c.getExpiryDate().getTime());
					}
					ja.put(jo);
				}
			} catch (JSONException ex) {
			}
			e.putString(key, ja.toString());
		} else {
			e.putString(key, JSONHelper.toJSON(value));
		}
		e.commit();
	}

	/** The current watch's serial, else the login name (the watch's serial too). */
	public static String getCurDeviceSerialnumber() {
		MobileDevicAndLocation d = CurDevice;
		if (d != null) {
			return d.getSerialnumber();
		}
		User u = curUser;
		if (u != null) {
			return u.getLoginName();
		}
		Context ctx = ManbuApplication.getInstance();
		return ctx == null ? null : getFromConfig(ctx, "Serialnumber", String.class);
	}

	public static void switchDevice(Context ctx, MobileDevicAndLocation dev) {
		CurDevice = dev;
	}

	/** Sets the watch's work mode and tells the fragments when it changed. */
	public static void switchWorkMode(Context ctx, int mode) {
		if (S520WORK_MODE != mode) {
			S520WORK_MODE = mode;
			if (ctx instanceof BaseActivity) {
				((BaseActivity) ctx).notifyToFragment(BaseFragment.NOTIFICATION_WHEN_WORK_MODE_CHANGED, null);
			}
		}
	}

	/** Ends the session, stops the push service and opens the login page with extras. */
	public static void Logout(Context ctx, Bundle extras) {
		curUser = null;
		CurDevice = null;
		NetHelper.cook = null;
		ManbuApplication.chache.clear();
		putInConfig(ctx, "cookies", null);
		putInConfig(ctx, "hasLogined", "False");
		LoginActivity.islogout = true;
		PopMessageService.isRunning = false;
		Intent watchdog = new Intent(XSKSystemBroadcastReceiver.ACTION);
		watchdog.putExtra(XSKSystemBroadcastReceiver.OPTION, XSKSystemBroadcastReceiver.OPTION_CODE_enablePopMessageService);
		RunningTaskUtil.cancelTimerAlarmTask(ctx, watchdog);
		ctx.stopService(new Intent(ctx, PopMessageService.class));
		Intent intent = new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ctx.startActivity(intent);
		for (Activity a : new ArrayList<Activity>(ManbuApplication.activityList)) {
			a.finish();
		}
	}

	/** Logs in again with the stored user (the session ran out); true on success. */
	public static boolean reLogin() {
		Context ctx = ManbuApplication.getInstance();
		User u = curUser != null ? curUser : getFromConfig(ctx, "curUser", User.class);
		if (u == null) {
			return false;
		}
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("LoginName", u.getLoginName());
		parms.put("PassWord", u.getPassWord());
		parms.put("Key", KEY);
		NetHelper.cook = null;
		Boolean ok = NetHelper.getInstance().invoke(Api.getApi(Api.Login), parms, Boolean.class, ctx);
		if (ok == null || !ok) {
			return false;
		}
		String token = getFromConfig(ctx, "Token", String.class);
		if (token != null) {
			parms.clear();
			parms.put("Token", token);
			NetHelper.getInstance().invoke(Api.getApi(Api.SaveAndroidToken), parms, String.class, ctx);
		}
		putInConfig(ctx, "cookies", NetHelper.cook);
		return true;
	}
}
