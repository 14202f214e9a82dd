/*
 * Wraps calls to the watch service's JSON web methods and its multipart message upload. Most calls
 * go through getRequestByPost, which checks connectivity, builds the POST with its headers, tracks
 * idle time in ManbuConfig and may log in again. The caller then sets a UTF-8 JSON body and runs
 * it on a fresh DefaultHttpClient that shares the static cookie store. The reply is read in full
 * and its "d" member is mapped to the caller's return type. Failures are logged and become a null
 * result. Use getInstance() before any static method here, since the logger is created there.
 */
package com.elvilor.s520watch.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.DeviceSearchOpt;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.MobileDevicAndLocationSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; all request state that matters lives in static fields, so every caller
 * shares one cookie store and one idle timer.
 */
public class NetHelper {

	/**
	 * Volatile so the double-checked locking in getInstance never publishes a half-built instance
	 * to another thread.
	 */
	private static volatile NetHelper netHelper;

	/**
	 * Multipart upload endpoint used only by pushMessage; it is built once from the configured
	 * domain when the class loads.
	 */
	public static final String POST_URL_SEND_MESSAGE = "https://"
			+ ManbuConfig.S520WATCH_DOMAIN + "/Server/PushMessage.ashx";

	/**
	 * Cookie store shared by every client created here. It is loaded from the "cookies" config
	 * entry, or taken from the first client that runs while it is still null, so a login reply's
	 * cookies carry over to later calls.
	 */
	public static CookieStore cook;

	/**
	 * Null until getInstance first runs; static helpers such as checkNetWorkStatus, prepareParams
	 * and pushMessage log through it, so they need getInstance to have been called first.
	 */
	protected static LogUtil.AndroidLogger Log;

	public static NetHelper getInstance() {
		if (netHelper == null) {
			synchronized (NetHelper.class) {
				if (netHelper == null) {
					// The logger is set before the instance is published, so any thread that sees
					// a non-null netHelper also sees Log.
					NetHelper helper = new NetHelper();
					Log = LogUtil.getLogger(helper);
					netHelper = helper;
				}
			}
		}

		return netHelper;
	}

	private NetHelper() {
	}

	/**
	 * Returns null when there is no active network, so every caller must cope with a null request.
	 * Otherwise it returns a POST to the service's method Opt, after updating the idle timer and,
	 * when the session has timed out, logging in again first.
	 */
	public HttpPost getRequestByPost(String Opt, Context context) {
		HttpPost _Request = null;
		if (checkNetWorkStatus(null) == true) {
			if (_Request == null) {
				// The method name is appended directly to the service path, so Opt must be a bare
				// method name with no slashes or query text.
				_Request = new HttpPost("https://"
						+ ManbuConfig.S520WATCH_DOMAIN
						+ "/Server/Mobileservice.asmx/" + Opt);
				_Request.addHeader("Content-Type",
						"application/json; charset=utf-8");
				// Accept-Language is language-country from the app's current locale, e.g. a zh_CN
				// locale sends "zh-CN"; a locale with no country gives a trailing dash.
				Locale locale = ManbuApplication.getInstance()
						.getResources().getConfiguration().locale;
				_Request.addHeader("Accept-Language",
						locale.getLanguage() + "-" + locale.getCountry());
			}

			// Idle timer in milliseconds. A zero value means no call has been recorded yet, so the
			// current call only stamps the time.
			long lastOperateTime = ManbuConfig.lastOperateTime;
			if (lastOperateTime == 0) {
				ManbuConfig.lastOperateTime = System.currentTimeMillis();
			} else {
				long curTime = System.currentTimeMillis();
				long inactiveInterval = curTime - lastOperateTime;
				// 1200000 ms is 20 minutes. With a gap of 1,000,000 ms the timestamp is just
				// refreshed; with 1,500,000 ms the session counts as expired and the re-login path
				// runs.
				if (inactiveInterval <= 1200000) {
					ManbuConfig.lastOperateTime = curTime;
				} else if (!Opt.equals(Api.getApi(Api.Login))
						&& !Opt.equals(Api.getApi(Api.SaveAndroidToken))
						&& !"SetTimeZone".equals(Opt)) {
					// Login, SaveAndroidToken and SetTimeZone skip the re-login path. SetTimeZone
					// must skip it because the re-login branch below calls it through this same
					// method while the stale timestamp is still set, and would otherwise recurse.
					boolean reLogin = ManbuConfig.reLogin();
					// 如果重新登录失败，则直接退出，重新登录
					if (reLogin == false) {
						(new Thread() {

							@Override
							public void run() {
								throw new OperateTimeOutException(
										"The Session Has Been Destroy! Please Login In Again!");
							}

						}).start();

						// The calling thread gets a Looper if it has none, then enters
						// Looper.loop(), which does not return while the loop runs. The timeout
						// exception is thrown on the separate thread started above.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						Looper.loop();
					} else {
						try {
							// The raw zone offset is turned from milliseconds into minutes; UTC+8
							// gives 28,800,000 / 60,000 = 480.
							int offsetTime = (TimeZone.getDefault()
									.getRawOffset()) / (60 * 1000);

							Map<String, Object> parms = new HashMap<String, Object>();
							parms.put("offsetTime", offsetTime);
							// A nested service call that passes the offset. It is logged but does
							// not affect the request being built.
							String result = NetHelper.getInstance()
									.invoke("SetTimeZone", parms,
											String.class, context);
							Log.w("SetTimeZone", result);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// Reset to zero whether or not re-login worked, so the next call only stamps a
					// fresh time and does not time out again straight away.
					ManbuConfig.lastOperateTime = 0l;
				}
			}

			// Called on every successful path so the shared cookie store is restored from config
			// before the request runs.
			prepareRequest(context, Opt);
			if ("GetTCPPopMsgAddress".equals(Opt)) {
			} else {
				if ("GetPwd".equals(Opt)) {

				}
			}

		}
		return _Request;
	}

	/**
	 * Loads the saved cookie store only when none is in memory, and never for the login call. That
	 * leaves cook null for login, so invoke can adopt the new client's cookie store from the login
	 * response.
	 */
	private void prepareRequest(Context mContext, String opt) {
		if (cook == null) {
			if (!opt.equals(Api.getApi(Api.Login))) {
				cook = ManbuConfig.getFromConfig(mContext, "cookies",
						BasicCookieStore.class);
			}
		}
	}

	/**
	 * Gives the same request as getRequestByPost. invoke uses it only for
	 * SaveAndroidExceptionInfo.
	 */
	public HttpPost getRequestByPost1(String Opt, Context mContext) {
		return getRequestByPost(Opt, mContext);
	}

	/**
	 * 获取手表密码接口:
	 * 
	 * @param loginName
	 *            登录名/手机号码
	 * @return: 手表密码
	 */
	public String getPwd(String loginName, Context mContext) {
		// Body is {"Serialnumber": loginName}. The result is the string under "d". A missing "d",
		// bad JSON or any I/O error is logged and gives null.
		HttpPost request = getRequestByPost("GetPwd", mContext);
		JSONObject jsonParms = new JSONObject();
		try {
			jsonParms.put("Serialnumber", loginName);
			HttpEntity paramsEntity = new StringEntity(jsonParms.toString(),
					HTTP.UTF_8);
			request.setEntity(paramsEntity);

			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			// No charset is given, so the reply is decoded with the platform default. readLine
			// drops line breaks, which does not matter for parsing the joined JSON.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			StringBuilder builder = new StringBuilder();
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}

			JSONObject resultJSON = new JSONObject(builder.toString());
			return resultJSON.getString("d");
		} catch (JSONException e) {
			Log.e("", e);
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * 接口功能:获取TCP消息推送地址
	 * 
	 * @return: 地址字符串
	 */
	public String GetTCPPopMsgAddress(Context mContext) {
		// Posts with no body and returns the string under "d". The request is null when offline,
		// and the catch-all Exception branch then prints the trace and returns null.
		HttpPost request = getRequestByPost("GetTCPPopMsgAddress", mContext);
		try {
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);

			InputStream inputStream = httpResponse.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder builder = new StringBuilder();
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			JSONObject resultJSON = new JSONObject(builder.toString());
			return resultJSON.getString("d");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 以表单方式向指定地址提交参数:
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @return: 返回的字符串
	 */
	public <T> T invokeUrl(String url, Map<String, Object> params,
			Class<T> returnType, Context context) {
		// Form-posts to any full URL instead of a service method. It skips getRequestByPost, so no
		// headers, idle tracking or re-login apply, and it returns null when offline.
		if (checkNetWorkStatus(null) == true) {

			HttpPost httppost = new HttpPost(url);

			Set<String> keys = params.keySet();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Every value must be non-null: toString() runs before the try block, so a null value
			// throws to the caller instead of being logged.
			for (String key : keys) {
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)
						.toString()));
			}

			try {
				HttpClient client = new DefaultHttpClient();

				// Loads the saved cookie store here as well, because this path never goes through
				// prepareRequest.
				if (cook == null) {
					cook = ManbuConfig.getFromConfig(context, "cookies",
							BasicCookieStore.class);
				}
				((DefaultHttpClient) client).setCookieStore(cook);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				HttpResponse response = client.execute(httppost);

				String result = EntityUtils.toString(response.getEntity());
				Log.d("NetData", "url=" + url + ": Params=" + params.toString()
						+ ",result+" + result);
				// The raw body is always a String; returnType is only used for the unchecked cast,
				// so callers should pass String.class.
				return (T) result;
			} catch (UnsupportedEncodingException e) {
				Log.e("", e);
			} catch (ClientProtocolException e) {
				Log.e("", e);
			} catch (IOException e) {
				Log.e("", e);
			}catch (Exception e) {
				Log.e("", e);
			}
		}
		return null;
	}

	/**
	 * Reads "sessionid" from a JSON body, but only for a 200 reply with an entity. Any other
	 * status, a parse error or a missing key gives null.
	 */
	private String getSessionIdFromHttpResponse(HttpResponse response) {

		String sessionid = null;

		try {

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String info = EntityUtils.toString(entity);
					JSONObject jo = new JSONObject(info);
					sessionid = jo.getString("sessionid");
					Log.i("SESSION", "sessionid received");
				}
			}

		} catch (Exception e) {
			Log.e("", e);
		}

		return sessionid;
	}

	/**
	 * Sends {"currentVersion": version} to ApkCheckUpdate and returns the string under "d", or
	 * null on any failure.
	 */
	public String checkUpdate(String version, Context mContext) {
		HttpPost request = getRequestByPost("ApkCheckUpdate", mContext);
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("currentVersion", version);
			HttpEntity paramsEntity = new StringEntity(jsonParams.toString(),
					HTTP.UTF_8);
			request.setEntity(paramsEntity);
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			StringBuilder builder = new StringBuilder();
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			JSONObject resultJSON = new JSONObject(builder.toString());
			return resultJSON.getString("d");
		} catch (JSONException e) {
			Log.e("", e);
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	public String GetDeviceTraceDataStr(String Sreialnumber, String StartTime,
			String EndTime, Context mContext) {
		// The key "Sreialnumber" is sent exactly as spelled, together with StartTime and EndTime.
		// The times go as the strings the caller gives.
		HttpPost request = getRequestByPost("GetDeviceTraceDataStr", mContext);
		JSONObject jsonParms = new JSONObject();
		try {
			jsonParms.put("Sreialnumber", Sreialnumber);
			jsonParms.put("StartTime", StartTime);
			jsonParms.put("EndTime", EndTime);
			HttpEntity paramsEntity = new StringEntity(jsonParms.toString(),
					HTTP.UTF_8);
			request.setEntity(paramsEntity);

			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			StringBuilder builder = new StringBuilder();
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}

			JSONObject resultJSON = new JSONObject(builder.toString());
			return resultJSON.getString("d");
		} catch (JSONException e) {
			Log.e("", e);
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * 入口:
	 * 
	 * @param methodName
	 *            方法名称
	 * @param parameterName
	 *            名称
	 * @param parameter
	 *            参数
	 * @param returnType
	 *            返回的类型
	 * @return: 根据需要返回的类型
	 */
	public <T> T invoke(String methodName, String parameterName,
			Object parameter, Class<T> returnType, Context context) {
		HttpPost request = null;
		// Only SaveAndroidExceptionInfo goes through getRequestByPost1, which builds the same
		// request.
		if("SaveAndroidExceptionInfo".equals(methodName)){
			request = getRequestByPost1(methodName, context);
		}else{
			request = getRequestByPost(methodName, context);
		}
		
		try {
			// The body is built by string concatenation, so parameterName is not escaped and must
			// not contain quotes. For example "deviceId" with value 5 gives {"deviceId":5}, if
			// JSONHelper.toJSON renders 5 as 5.
			String jsonParms = "{\"" + parameterName + "\":"
					+ JSONHelper.toJSON(parameter) + "}";
			HttpEntity paramsEntity = new StringEntity(jsonParms, HTTP.UTF_8);
			request.setEntity(paramsEntity);

			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);

			// Only a 200 status is parsed. Any other status has its body read and logged with the
			// sent parameters, and the method returns null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();

				Log.d("NetData", methodName + ": jsonParams=" + jsonParms
						+ ", " + reslut);

				JSONObject resultJSON = new JSONObject(reslut);
				// Which part of the reply is returned depends on returnType. String and
				// single-value types return the raw "d" value. JSONArray returns "d" as an array,
				// or null if it is not one. Other types need "d" to be an object, or the result is
				// null.
				if (returnType.getName().equals("java.lang.String")) {
					return (T) resultJSON.opt("d");
				}
				if (returnType.getName().equals("org.json.JSONArray")) {
					return (T) resultJSON.optJSONArray("d");
				}
				if (JSONHelper.isSingle(returnType)) {
					return (T) resultJSON.opt("d");
				}
				JSONObject jsonObject = resultJSON.optJSONObject("d");
				if (jsonObject == null) {
					return null;
				}
				// A throwaway instance is made only to test whether returnType is a JSONObject. If
				// it is, the raw object is returned unparsed. Types without an accessible no-arg
				// constructor fall through to JSONHelper.parseObject.
				try {
					T n = returnType.newInstance();
					if (n instanceof JSONObject) {
						return (T) jsonObject;
					}
				} catch (IllegalAccessException e) {
				} catch (InstantiationException e) {
				}
				return JSONHelper.parseObject(jsonObject, returnType);
			} else {
				// The error body is drained and logged for diagnosis; it is never returned.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ":" + "jsonParams=" + jsonParms
						+ ",reslut=" + reslut);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * 入口:
	 * 
	 * @param methodName
	 *            方法名称
	 * @param parameterName
	 *            参数名称
	 * @param parameter
	 *            参数
	 * @param returnType
	 *            返回类型
	 * @return: 返回
	 */
	public <T> T invokeWithComplexParam(String methodName,
			String parameterName, Object parameter, Class<T> returnType,
			Context context) {
		// Works like the single-parameter invoke, but serialises the parameter with
		// JSONHelper.toComplexJSON. It also logs failures of the JSONObject instance probe instead
		// of silently ignoring them.
		HttpPost request = getRequestByPost(methodName, context);

		try {
			String jsonParms = "{\"" + parameterName + "\":"
					+ JSONHelper.toComplexJSON(parameter) + "}";
			HttpEntity paramsEntity = new StringEntity(jsonParms, HTTP.UTF_8);
			request.setEntity(paramsEntity);

			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();

				Log.d("NetData", methodName + ": jsonParams=" + jsonParms
						+ ", " + reslut);

				JSONObject resultJSON = new JSONObject(reslut);
				if (returnType.getName().equals("java.lang.String")) {
					return (T) resultJSON.opt("d");
				}
				if (returnType.getName().equals("org.json.JSONArray")) {
					return (T) resultJSON.optJSONArray("d");
				}
				if (JSONHelper.isSingle(returnType)) {
					return (T) resultJSON.opt("d");
				}

				JSONObject jsonObject = resultJSON.optJSONObject("d");
				if (jsonObject == null) {
					return null;
				}
				// If newInstance fails, the error is logged and mapping still goes on through
				// parseObject.
				try {
					T n = returnType.newInstance();
					if (n instanceof JSONObject) {
						return (T) jsonObject;
					}
				} catch (IllegalAccessException e) {
					Log.e("", e);
				} catch (InstantiationException e) {
					Log.e("", e);
				}
				return JSONHelper.parseObject(jsonObject, returnType);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ":" + "jsonParams=" + jsonParms
						+ ",reslut=" + reslut);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * Expects "d" to be a JSON array and maps each element to returnType inside a new ArrayList.
	 * What happens when "d" is absent depends on JSONHelper.parseCollection receiving null.
	 */
	public <T> Collection<T> invokeReturnCollection(String methodName,
			String parameterName, Object parameter, Class<T> returnType,
			Context context) {
		HttpPost request = getRequestByPost(methodName, context);
		try {
			String jsonParms = "{\"" + parameterName + "\":"
					+ JSONHelper.toJSON(parameter) + "}";
			HttpEntity paramsEntity = new StringEntity(jsonParms, HTTP.UTF_8);
			request.setEntity(paramsEntity);
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.d("NetData", methodName + ": jsonParams=" + jsonParms
						+ ", " + reslut);
				JSONObject obj = new JSONObject(reslut);
				// optJSONArray gives null instead of throwing when "d" is missing or is not an
				// array.
				JSONArray array = obj.optJSONArray("d");
				return JSONHelper.parseCollection(array, ArrayList.class,
						returnType);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ":" + "jsonParms=" + jsonParms
						+ ",reslut=" + reslut);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * Map form of the collection call. A null map, or one that prepareParams cannot convert, sends
	 * the POST with no body at all.
	 */
	public <T> Collection<T> invokeReturnCollection(String methodName,
			Map map, Class<T> returnType, Context context) {
		HttpPost request = getRequestByPost(methodName, context);
		JSONObject jsonParms = prepareParams(map);
		try {
			// prepareParams returns null for a null map and for any value JSONObject rejects, so
			// no entity is set in either case.
			if (jsonParms != null) {
				String jsonStr = jsonParms.toString();
				HttpEntity paramsEntity = new StringEntity(jsonStr, HTTP.UTF_8);
				request.setEntity(paramsEntity);
			}
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.d("NetData", methodName + ": jsonParams=" + jsonParms
						+ ", " + reslut);
				JSONObject obj = new JSONObject(reslut);
				JSONArray array = obj.optJSONArray("d");
				return JSONHelper.parseCollection(array, ArrayList.class,
						returnType);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ":" + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 *            消息，消息类型为4(图片)或5(声音)时附带文件
	 * @param progressListener
	 *            上传进度监听
	 * @return 服务器返回的结果
	 */
	public static String pushMessage(MG_UserMsgM message,
			CustomMultipartEntity.ProgressListener progressListener) {
		// Static and independent of getRequestByPost: no connectivity check, idle tracking or
		// language header, only the shared cookie store. It returns the raw reply body, or null on
		// failure.
		String resultStr = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httppost = new HttpPost(POST_URL_SEND_MESSAGE);
		try {
			CustomMultipartEntity mpEntity = new CustomMultipartEntity(
					progressListener);
			// Only message types 4 and 5 attach a file, read from the path in getUrl(). Other
			// types send only the text parts.
			if (message.getMsgType() == 4 || message.getMsgType() == 5) {
				File file = new File(message.getUrl());
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart("filename", cbFile);
			}
			// Null text fields are sent as empty strings, so the server always gets every part.
			// ImageIndex is always "0".
			mpEntity.addPart("Context",
					new StringBody(message.getContext() == null ? "" : message
							.getContext(), Charset.forName("UTF-8")));
			mpEntity.addPart("MsgType", new StringBody(String.valueOf(message
					.getMsgType()), Charset.forName("UTF-8")));
			mpEntity.addPart("To", new StringBody(
					message.getTo() == null ? "" : message.getTo(), Charset
							.forName("UTF-8")));
			mpEntity.addPart("ImageIndex",
					new StringBody("0", Charset.forName("UTF-8")));
			mpEntity.addPart("Desc", new StringBody(
					message.getDesc() == null ? "" : message.getDesc(), Charset
							.forName("UTF-8")));

			// The total length is passed to the listener before the upload starts, so it can
			// compare bytes sent against this size. progressListener must therefore be non-null.
			progressListener.setTotal(mpEntity.getContentLength());
			httppost.setEntity(mpEntity);

			((DefaultHttpClient) httpclient).setCookieStore(cook);
			HttpResponse httpResponse = httpclient.execute(httppost, httpContext);
			resultStr = EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			Log.e("", e);
		}
		return resultStr;
	}

	/**
	 * 通用入口:
	 * 
	 * @param methodName
	 *            方法名称
	 * @param map
	 *            参数
	 * @param returnType
	 *            类型
	 * @return : 对象
	 */
	public <T> T invoke(String methodName, Map map, Class<T> returnType,
			Context context) {
		// General entry point. The map becomes the JSON body, and "d" is mapped to returnType by
		// the same rules as the single-parameter invoke.
		HttpPost request = getRequestByPost(methodName, context);
		JSONObject jsonParms = prepareParams(map);// 请求参数
		try {
			if (jsonParms != null) {
				String jsonStr = jsonParms.toString();
				HttpEntity paramsEntity = new StringEntity(jsonStr, HTTP.UTF_8);
				request.setEntity(paramsEntity);
			}
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			// When no cookie store is held yet, for example after a login call, the client's store
			// from this call becomes the shared one. Later requests then send its cookies.
			if(cook == null){
				cook = ((DefaultHttpClient) client).getCookieStore();
			}
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				
				Log.d("NetData", methodName + ": jsonParams=" + jsonParms
						+ ",reslut= " + reslut);

				JSONObject resultJSON = new JSONObject(reslut);
				if (returnType.getName().equals("java.lang.String")) {
					// For GetMobileImage the text between the first '[' and the first ']' of the
					// raw body is returned. For example {"d":["abc"]} gives "abc" with its quotes
					// still on. A body with no brackets makes substring throw, which is logged,
					// and the method returns null.
					if("GetMobileImage".equals(methodName)){
						return (T) reslut.substring(reslut.indexOf("[")+1, reslut.indexOf("]"));
					}else{
						return (T) resultJSON.opt("d");	
					}					
				}
				// Compares the class object directly, where the other variants compare class
				// names; both select JSONArray only.
				if (returnType == JSONArray.class) {
					return (T) resultJSON.optJSONArray("d");
				}
				if (JSONHelper.isSingle(returnType)) {
					return (T) resultJSON.opt("d");
				}
				JSONObject jsonObject = resultJSON.optJSONObject("d");
				if (jsonObject == null) {
					return null;
				}
				try {
					T n = returnType.newInstance();
					if (n instanceof JSONObject) {
						return (T) jsonObject;
					}
				} catch (IllegalAccessException e) {
				} catch (InstantiationException e) {
				}
				return JSONHelper.parseObject(jsonObject, returnType);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ": jsonParams=" + jsonParms
						+ ",reslut= " + reslut);

			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * 方法:
	 * 
	 * @param methodName
	 *            方法名称
	 * @param pStr
	 *            请求参数字符串
	 * @param returnType
	 *            返回类型
	 * @return：对象
	 */
	public <T> T invoke1(String methodName, String pStr, Class<T> returnType,
			Context context) {
		// Sends pStr as the body without changes, so the caller supplies the full JSON text. Like
		// invoke with a map, it adopts the client's cookie store while cook is null.
		HttpPost request = getRequestByPost(methodName, context);
		try {
			HttpEntity paramsEntity = new StringEntity(pStr, HTTP.UTF_8);
			request.setEntity(paramsEntity);
			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);
			if(cook == null){
				cook = ((DefaultHttpClient) client).getCookieStore();
			}
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.d("NetData", methodName + ": jsonParams=" + pStr
						+ ",reslut= " + reslut);
				JSONObject resultJSON = new JSONObject(reslut);
				if (returnType.getName().equals("java.lang.String")) {
					// toString() runs on the "d" value. A missing "d" therefore throws, is logged,
					// and the method returns null. A number is returned as its text.
					return (T) resultJSON.opt("d").toString();
				}
				if (JSONHelper.isSingle(returnType)) {
					return (T) resultJSON.opt("d");
				}
				// There is no JSONArray branch here. Any return type that is not a single value
				// needs "d" to be a JSON object.
				JSONObject jsonObject = resultJSON.optJSONObject("d");
				if (jsonObject == null) {
					return null;
				}
				try {
					T n = returnType.newInstance();
					if (n instanceof JSONObject) {
						return (T) jsonObject;
					}
				} catch (IllegalAccessException e) {
				} catch (InstantiationException e) {
				}
				return JSONHelper.parseObject(jsonObject, returnType);
			} else {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent()));
				StringBuilder builder = new StringBuilder();
				for (String s = reader.readLine(); s != null; s = reader
						.readLine()) {
					builder.append(s);
				}
				String reslut = builder.toString();
				Log.e("NetError", "Error at called by interface " + methodName
						+ ": jsonParams=" + pStr
						+ ",reslut= " + reslut);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("", e);
		} catch (ClientProtocolException e) {
			Log.e("", e);
		} catch (IOException e) {
			Log.e("", e);
		} catch (JSONException e) {
			Log.e("", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * Removes every backslash and slash, then replaces each Date(n) token with n. For example
	 * "\/Date(1400000000000)\/" becomes "Date(1400000000000)" and then "1400000000000".
	 */
	private static String paseString(String value) {
		String s = value.replace("\\", "");
		s = s.replace("/", "");
		// The pattern accepts any number of leading minus signs and zero digits, so "Date()"
		// becomes an empty string.
		Pattern p = Pattern.compile("Date\\(-*[0-9]*\\)");
		Matcher m = p.matcher(s);
		while (m.find()) {
			String match = m.group();
			String newStr = getDateStr(match);
			s = s.replace(match, newStr);
		}
		return s;
	}

	/**
	 * Strips "Date(" and every ")" from the matched token, leaving the number text.
	 */
	private static String getDateStr(String value) {
		return value.replace("Date(", "").replace(")", "");
	}

	/**
	 * Copies a raw map into a JSONObject, using toString() on each key. A null map gives null. The
	 * first value that put rejects drops the whole result to null.
	 */
	private static JSONObject prepareParams(Map params) {
		if (params != null) {
			JSONObject jsonParams = new JSONObject();
			for (Object key : params.keySet()) {
				try {
					// With Android's JSONObject, a null value removes the key, so null entries are
					// absent from the body rather than sent as JSON null.
					jsonParams.put(key.toString(), params.get(key));
				} catch (JSONException e) {
					Log.e("", e);
					return null;
				}
			}
			return jsonParams;
		}
		return null;
	}

	/**
	 * Static connectivity test used before requests, with a null context meaning the application
	 * context. When offline it also shows a long toast on the current foreground activity, if any.
	 */
	public static boolean checkNetWorkStatus(Context context) {
		if (context == null) {
			context = ManbuApplication.getInstance();
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.i("NetStatus", "The net was bad!");
		}
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		boolean result = false;
		if (netinfo != null && netinfo.isConnected()) {
			result = true;
			Log.i("NetStatus", "The net was connected");
		} else {
			Activity activity = RunningTaskUtil.getCurrentRunningActivity();
			// Toast creation needs a Looper on the calling thread, so one is prepared for
			// background threads that have none.
			if(Looper.myLooper() == null){
				Looper.prepare();
			}
			if(activity != null){
				Toast.makeText(activity, R.string.tips_network_error, Toast.LENGTH_LONG).show();
			}
			
			Log.i("NetStatus", "The net was bad!");
		}
		return result;
	}

	/**
	 * Fetches a page of devices. "d" must be an object holding an int "total" and an array "rows".
	 * If either is missing, the getters throw, the error is logged and the method returns null.
	 */
	public MobileDevicAndLocationSet GetDeviceList(DeviceSearchOpt opt,
			Context mContext) {
		HttpPost request = getRequestByPost("GetDeviceList", mContext);
		try {
			// The option object is put in with its toString(), so DeviceSearchOpt must render
			// itself as valid JSON for this body to parse on the server.
			String jsonParams = "{\"Opt\":" + opt + "}";
			HttpEntity paramsEntity = new StringEntity(jsonParams, HTTP.UTF_8);
			request.setEntity(paramsEntity);

			HttpClient client = new DefaultHttpClient();
			((DefaultHttpClient) client).setCookieStore(cook);
			HttpResponse httpResponse = client.execute(request);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			StringBuilder builder = new StringBuilder();
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			JSONObject resultJSON = new JSONObject(builder.toString());

			// Unlike the invoke variants, getJSONObject and getJSONArray throw instead of
			// returning null, so a malformed reply ends in the JSONException branch.
			JSONObject data = resultJSON.getJSONObject("d");
			JSONArray arr = data.getJSONArray("rows");
			MobileDevicAndLocationSet set = new MobileDevicAndLocationSet();
			set.setTotal(data.getInt("total"));
			MobileDevicAndLocation devices[] = JSONHelper
					.parseArray(arr, MobileDevicAndLocation.class);
			List<MobileDevicAndLocation> rows = new ArrayList<MobileDevicAndLocation>();
			// Copies the parsed array into a mutable list in server order, since the result set
			// holds a List.
			for (int i = 0; i < devices.length; i++) {
				rows.add(devices[i]);
			}
			set.setRows(rows);
			return set;
		} catch (JSONException e) {
			Log.e("GetDeviceList()", e);
		} catch (UnsupportedEncodingException e) {
			Log.e("GetDeviceList()", e);
		} catch (ClientProtocolException e) {
			Log.e("GetDeviceList()", e);
		} catch (IOException e) {
			Log.e("GetDeviceList()", e);
		}catch (Exception e) {
			Log.e("", e);
		}
		return null;
	}
}
