/*
 * Drives the device settings screen: the bound device's name, family phone numbers, validity date
 * and push switch, plus password change, factory reset, feedback and about links. onCreate binds
 * views and reads the app version. It then starts two device-detail requests, getEquipment and
 * loadDeviceDetail, each run by mApiExcutor on a new thread and applied to the views in its
 * response callback. Every edit (rename, phone numbers, password, reset) builds a parameter map
 * and sends it the same way. Static ManbuConfig.CurDevice and ManbuConfig.curUser are shared with
 * the rest of the app, and the popup fields hold state between button clicks.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.broadcastreceiver.XSKSystemBroadcastReceiver;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.RunningTaskUtil;
import com.elvilor.s520watch.view.SwitchView;
import com.elvilor.s520watch.view.SwitchView.OnSwitchChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, mApiExcutor, the screen-size helpers and the cache and shared-preference helpers used
 * below are inherited from BaseActivity, since none is declared in this class.
 */
public class DeviceActivity extends BaseActivity {

	private LinearLayout layout;
	/**
	 * True while the family-number panel is hidden; ClickButton flips it on every tap of the
	 * pull-down row.
	 */
	private boolean layout_flag = true;
	private ImageButton imageButton_setting = null;
	private ImageButton imageButton_return = null;
	private Button button_pull_open = null;
	/**
	 * Rename dialog, built once in onCreate over the popwindow_name view and reused on every tap
	 * of the device-name button.
	 */
	private PopupWindow popupWindow = null;
	private EditText editText = null;
	/**
	 * Holds the rename popup first; each tap on the password row reassigns it to a newly inflated
	 * password popup, so popupWindow must be built before that can happen, which onCreate ensures.
	 */
	private View popView = null;
	private Button button_sure = null;
	private Button button_cancel = null;
	private View convertView = null;
	private ImageButton imageButton_pull = null;
	private EditText editText_father = null;
	private EditText editText_mother = null;
	private EditText editText_sos = null;
	private EditText editText_listener = null;
	private Button button_save = null;
	/**
	 * Last name typed in the rename popup; updateDevice reads it from here rather than from a
	 * parameter.
	 */
	private String nameString;
	private SwitchView switch_push = null;
	private RelativeLayout layout_update = null;
	private RelativeLayout layout_reset_setting = null;
	private RelativeLayout layout_feedback = null;
	private RelativeLayout layout_our = null;
	private RelativeLayout layout_updatepassword = null;
	private Intent intent = null;
	private List<User> SimpleUserInfoList = new ArrayList<User>();
	private String newpassword;
	private String oldpassword;
	private String loginName;
	/**
	 * Change-password popup; changePassword's success path dismisses it, and it always exists by
	 * then because only its own confirm button calls changePassword.
	 */
	private PopupWindow pWindow;

	/**
	 * Expiry date from the last successful getEquipment response.
	 */
	private Date date;
	private TextView textView_time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		layout = (LinearLayout) findViewById(R.id.layout_familyprotect);
		imageButton_setting = (ImageButton) this.findViewById(R.id.imageButton_setting);
		imageButton_setting.setVisibility(View.GONE);
		imageButton_return = (ImageButton) this.findViewById(R.id.imageButton_return);
		((TextView) findViewById(R.id.textView_title)).setText(R.string.sliding_device);
		button_pull_open = (Button) findViewById(R.id.button_pull_open);
		// With no bound device the button keeps the text from the layout.
		if (ManbuConfig.CurDevice != null) {
			button_pull_open.setText(ManbuConfig.CurDevice.getDeviecName());
		}
		imageButton_pull = (ImageButton) findViewById(R.id.imageButton_pull_down);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = layoutInflater.inflate(R.layout.popwindow_name, null);

		convertView = layoutInflater.inflate(R.layout.activity_device, null);
		button_sure = (Button) popView.findViewById(R.id.button_sure);
		button_cancel = (Button) popView.findViewById(R.id.button_cancel);
		editText = (EditText) popView.findViewById(R.id.editText_name);
		editText_father = (EditText) findViewById(R.id.edittext_father);
		editText_mother = (EditText) findViewById(R.id.edittext_mother);
		editText_sos = (EditText) findViewById(R.id.edit_sos);
		editText_listener = (EditText) findViewById(R.id.edit_monitor);
		button_save = (Button) findViewById(R.id.button_save);
		switch_push = (SwitchView) findViewById(R.id.switch_push);
		layout_update = (RelativeLayout) findViewById(R.id.layout_update);

		TextView tv_version = (TextView) this.findViewById(R.id.tv_version);
		// Label reads the app name, a space and versionName, e.g. name followed by " 1.2"; a null
		// versionName shows the literal "null", and NameNotFoundException leaves the label
		// untouched.
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			String version = pi.versionName == null ? "null" : pi.versionName;
			tv_version.setText(getResources().getString(R.string.app_name) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		layout_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);
		layout_our = (RelativeLayout) findViewById(R.id.layout_about);
		layout_reset_setting = (RelativeLayout) findViewById(R.id.layout_reset_setting);
		layout_updatepassword = (RelativeLayout) findViewById(R.id.layout_update_password);
		textView_time = (TextView) findViewById(R.id.equipment_time);
		// The response writes textView_time, so that view has to be bound first, as it is just
		// above.
		getEquipment();

		layout_updatepassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				popView = layoutInflater.inflate(R.layout.popwindow_change_password, null);
				// Sized from the screen, e.g. 900 by 1280 on a 1080 by 1920 display, and shown
				// centred but shifted 100 pixels down.
				pWindow = new PopupWindow(popView, getScreenPxWidth() * 5 / 6, getScreenPxHeight() * 2 / 3);
				pWindow.setFocusable(true);
				pWindow.setOutsideTouchable(true);
				pWindow.showAtLocation(v, Gravity.CENTER, 0, 100);

				Button button_sure = (Button) popView.findViewById(R.id.button_sure);
				Button button_cancel = (Button) popView.findViewById(R.id.button_cancel);
				final EditText editText_oldpassword = (EditText) popView.findViewById(R.id.editText_oldpassword);
				final EditText editText_newpassword = (EditText) popView.findViewById(R.id.editText_newpassword);

				// Read on every opening so a password already changed in this session
				// (changePassword updates curUser) is the one compared against.
				oldpassword = ManbuConfig.curUser.getPassWord();
				loginName = ManbuConfig.curUser.getLoginName();
				button_sure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The old password is checked locally against curUser only; on mismatch
						// the field is cleared and nothing is sent.
						if (!editText_oldpassword.getText().toString().equals(oldpassword)) {
							Toast.makeText(context,
									getResources().getString(R.string.password_iswrong),
									Toast.LENGTH_SHORT).show();
							editText_oldpassword.setText("");
						}

						else if (editText_newpassword.getText().toString().equals("")
								|| editText_newpassword.getText() == null) {
							Toast.makeText(
									context,
									getResources().getString(R.string.newpassword_isnull),
									Toast.LENGTH_SHORT).show();

						} else {
							// Kept in a field because both changePassword's request map and its
							// success handler read it.
							newpassword = editText_newpassword.getText().toString();
							changePassword();
						}
					}

				});

				button_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						pWindow.dismiss();
					}
				});
			}

		});

		layout_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				intent = new Intent(DeviceActivity.this, FeedBackActivity.class);
				startNewActivityPageToggle(intent);
			}
		});
		layout_our.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(DeviceActivity.this, AboutActivity.class);
				startNewActivityPageToggle(intent);
			}
		});
		layout_reset_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the positive button reaches resetFactory; the negative listener does
				// nothing beyond the dialog closing.
				AlertDialog.Builder builder_setting = new AlertDialog.Builder(context);
				builder_setting.setTitle(getResources().getString(R.string.setting));
				builder_setting.setMessage(getResources().getString(R.string.isnot_return));
				builder_setting.setPositiveButton(getResources().getString(R.string.sure),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								resetFactory();

							}
						}).setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder_setting.show();

			}
		});
		// No version check is made; the row only shows the "latest" toast.
		layout_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(DeviceActivity.this, getResources().getString(R.string.islast),
						Toast.LENGTH_SHORT).show();
			}
		});

		// Initial switch state follows whether PopMessageService is running, not the saved
		// "isMessagePush" preference.
		if (RunningTaskUtil.isServiceRun(this, PopMessageService.class)) {
			switch_push.setSwitchStatus(true);
		} else {
			switch_push.setSwitchStatus(false);
		}

		// Rename popup at 5/6 width and 1/3 height, e.g. 900 by 640 on a 1080 by 1920 display; it
		// wraps the popView inflated earlier, since no password popup exists yet.
		popupWindow = new PopupWindow(popView, this.getScreenPxWidth() * 5 / 6,
				this.getScreenPxHeight() * 1 / 3);

		popupWindow.setFocusable(true);

		// Hooks the return button; registerListeners is left empty.
		initViews();

		switch_push.setOnSwitchChangeListener(new OnSwitchChangeListener() {

			@Override
			public void onSwitchChanged(View view, boolean isOnOff) {
				// 开启或关闭推送服务
				try {
					// The broadcast intent with OPTION 1 is built identically for both branches,
					// so the same action and extra are used to schedule and to cancel the alarm,
					// which repeats on a 1000 * 12 = 12000 ms interval.
					Intent testServiceIntent = new Intent(XSKSystemBroadcastReceiver.ACTION);
					testServiceIntent.putExtra("OPTION", 1);
					enablePushMessage(isOnOff);
					if (isOnOff) {
						RunningTaskUtil.runTimerAlarmTask(context, testServiceIntent, 1000 * 12);
						Log.e("onSwitchChanged()", "定时服务开启");
					} else {
						RunningTaskUtil.cancelTimerAlarmTask(context, testServiceIntent);
						Log.e("onSwitchChanged()", "定时服务关闭");
					}
					// Any exception above skips this save and is only printed.
					ManbuConfig.putInConfig(context, "isMessagePush", isOnOff);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Fills the phone fields; getEquipment already sent the same GetDeviceDetial request
		// separately for the date.
		loadDeviceDetail();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device, menu);
		return true;
	}

	@Override
	protected void initViews() {

		imageButton_return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnBefore();
			}
		});

	}

	@Override
	protected void registerListeners() {

	}

	/**
	 * Dispatches on the clicked view's id: the pull-down row toggles the phone panel, the name
	 * button opens the rename popup.
	 */
	public void ClickButton(View view) {
		switch (view.getId()) {
		case R.id.layout_pull_down:
			if (layout_flag == true) {
				layout.setVisibility(View.VISIBLE);
				layout_flag = false;
				imageButton_pull.setImageResource(R.drawable.pull_open);

				// setOnClickListener replaces any earlier listener, so reopening the panel never
				// stacks save handlers.
				button_save.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						saveNumber();

					}
				});
			} else {
				layout.setVisibility(View.GONE);
				layout_flag = true;
				imageButton_pull.setImageResource(R.drawable.pull_down);
			}

			break;

		case R.id.button_pull_open:
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			// Confirm and cancel listeners are reset on every opening, replacing those from the
			// last time.
			button_sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty field sends an empty name; the button shows the new text even when
					// no device is bound.
					nameString = editText.getText().toString();
					nameString = (nameString == null) ? "" : nameString;
					button_pull_open.setText(nameString);
					if (ManbuConfig.CurDevice != null) {
						// The in-memory device name is updated before the server request, so it
						// changes locally whatever the request's outcome.
						ManbuConfig.CurDevice.setDeviecName(nameString);
						updateDevice();
						editText.setText("");
						popupWindow.dismiss();
					} else {
						Toast.makeText(DeviceActivity.this,
								getResources().getString(R.string.currently_no_equipment),
								Toast.LENGTH_SHORT).show();
					}

					// Clear and dismiss run on both branches, so the popup always closes after
					// confirm.
					editText.setText("");
					popupWindow.dismiss();

				}
			});
			button_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
				}
			});
		}

	}

	@Override
	protected void exitSystem() {

		// 清楚缓存
		ManbuApplication.chache.clear();
		// 关闭所有页面
		while (ManbuApplication.activityList.size() > 1
				&& ManbuApplication.activityList.contains(this)) {
			// Picks the first list entry that isn't context: index 1 when index 0 is context, else
			// index 0. E.g. [A, this, B] removes A, then [this, B] removes B, and the loop stops
			// at [this].
			Activity currentActivity = ManbuApplication.activityList.get(ManbuApplication.activityList.get(0) == context ? 1 : 0);
			if (currentActivity != null && !currentActivity.equals(context)) {
				currentActivity.finish();
			}
			ManbuApplication.activityList.remove(currentActivity);
		}
		// 保存登录状态
		ManbuConfig.putInConfig(context, "hasLogined", "False");

		// 移除当前页面
		ManbuApplication.activityList.remove(this.context);
		// Cookies and login flag are cleared before the process is ended by System.exit.
		ManbuConfig.putInConfig(context, "cookies", null);
		// 退出程序

		this.context.finish();
		this.context = null;
		System.exit(0);
	}

	public void onBackPressed() {
		finish();
	}

	/** 返回前一个页面 */
	protected void returnBefore() {
		// Finishes only when this activity sits after index 0; at index 0 or when absent (-1) the
		// return button does nothing, though onBackPressed always finishes.
		int selfIndex = ManbuApplication.activityList.indexOf(this);
		if (selfIndex > 0) {
			finish();
		}
	}

	/**
	 * Sends all four numbers at once; a blank field is sent as an empty string. On success the
	 * server's result text is toasted and loadDeviceDetail reloads the stored values.
	 */
	public void saveNumber() {
		if (ManbuConfig.CurDevice == null) {
			Toast.makeText(DeviceActivity.this, getResources().getString(R.string.currently_no_equipment), Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		String Serialnumber = ManbuConfig.CurDevice.getSerialnumber();
		String father = editText_father.getText().toString();
		String mother = editText_mother.getText().toString();
		String sos = editText_sos.getText().toString();
		String listener = editText_listener.getText().toString();
		params.put("Serialnumber", Serialnumber);
		params.put("ButtonNo1", father);
		params.put("ButtonNo2", mother);
		params.put("SOSNo", sos);
		params.put("ListenNo", listener);

		mApiExcutor.excuteOnNewThread(Api.SHX520SetManyPhoneConfig,
				new ApiAction<String>() {

					@Override
					public String request(int apiId) {
						return NetHelper.getInstance().invoke(Api.getApi(apiId),
								params, String.class, context);
					}

					@SuppressWarnings("unchecked")
					@Override
					public void response(ReturnValue returnValue) {
						if (returnValue.isSuccess) {
							Toast.makeText(DeviceActivity.this,
									returnValue.result.toString(), Toast.LENGTH_SHORT)
									.show();
							loadDeviceDetail();
						}
					}

					@Override
					public boolean isSuccessed(String result) {
						return super.isSuccessed(result);
					}
				}, null);
	}

	/**
	 * 更改设备名称
	 * 
	 * */
	public void updateDevice() {
		// Uses its own new ApiExcutor instead of the inherited mApiExcutor. With no bound device
		// the map stays empty, though ClickButton only calls this when a device exists.
		ApiExcutor mApiExcutor = ApiExcutor.newInstance(context);
		final Map<String, Object> params = new HashMap<String, Object>();
		String Serialnumber = null;
		if (ManbuConfig.CurDevice != null) {
			Serialnumber = ManbuConfig.CurDevice.getSerialnumber();
			params.put("Serialnumber", Serialnumber);
			params.put("DeviceName", nameString);
		}

		mApiExcutor.excuteOnNewThread(Api.UpdateDeviceName, new ApiAction<String>() {
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), params,
						String.class, context);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void response(ReturnValue returnValue) {

				if (returnValue.isSuccess) {
					String result = (String) returnValue.result;
				}

			}

			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			}

		}, null);

	}

	/**
	 * 根据信息获取设备详情的异步线程
	 */

	void loadDeviceDetail() {
		// request runs off the UI thread and fills curUser from the cache when it is null; the
		// request itself is keyed only on the current device serial number.
		mApiExcutor.excuteOnNewThread(Api.GetDeviceDetial, new ApiAction<Device>() {

			@Override
			public Device request(int apiId) {
				Log.i("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
				Map<String, String> map = new HashMap<>();
				if (ManbuConfig.curUser == null) {
					ManbuConfig.curUser = (User) context.getFromChache("curUser");
				}
				map.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
						Device.class, context);
			}

			public void response(ReturnValue returnValue) {
				// On success with no SHX520 config all four fields are cleared to "" and the work
				// mode is left unchanged; a config with a null number also yields "" for that
				// field.
				Device result = (Device) returnValue.result;
				Log.i("loadDeviceDetail()", "获取完毕！result: " + result);
				if (returnValue.isSuccess) {
					SHX520Device_Config SHX520Config = result.getSHX520Device_Config();
					boolean hasDeviceConfig = (SHX520Config != null) ? true : false;
					if (hasDeviceConfig) {
						// 设置工作模式
						ManbuConfig
								.switchWorkMode(context, SHX520Config.getWorkMode());
					}

					editText_father
							.setText(hasDeviceConfig && SHX520Config.getButtonNo1() != null ? SHX520Config
									.getButtonNo1() : "");
					editText_mother
							.setText(hasDeviceConfig && SHX520Config.getButtonNo2() != null ? SHX520Config
									.getButtonNo2() : "");
					editText_sos
							.setText(hasDeviceConfig && SHX520Config.getSOSNo() != null ? SHX520Config
									.getSOSNo() : "");
					editText_listener
							.setText(hasDeviceConfig && SHX520Config.getListenNo() != null ? SHX520Config
									.getListenNo() : "");

				}
			}
		}, null);
	}

	/**
	 * 恢复设备出厂设置
	 */
	public void resetFactory() {
		// Reset is keyed by serial number alone; success only toasts, with no reload of device
		// details.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		mApiExcutor.excuteOnNewThread(Api.SHX520Factory, new ApiAction<String>() {

			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
						String.class, context);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
					Toast.makeText(DeviceActivity.this,
							getResources().getString(R.string.update_success),
							Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			}
		}, null);
	}

	public void changePassword() {
		// Old password comes from curUser, not from the text field, though both were equal when
		// the confirm check passed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("LoginName", loginName);
		map.put("old_pwd", oldpassword);
		map.put("new_pwd", newpassword);

		mApiExcutor.excuteOnNewThread(Api.UpdatePassword, new ApiAction<String>() {
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
						String.class, context);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
					Toast.makeText(context, returnValue.result.toString(),
							Toast.LENGTH_SHORT).show();
					// On success the saved account list is rewritten: a missing list counts as
					// "[]", and only entries whose LoginName equals loginName get the new
					// PassWord. E.g. changing "b" in [{a},{b}] edits the second entry, and order
					// is kept because each entry is put back at its own index.
					String temporaryStr = (String) getFromSharedPreferences("systemSet",
							"SimpleUserInfoList");
					try {
						JSONArray temporaryArray = new JSONArray(temporaryStr == null ? "[]" : temporaryStr);
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < temporaryArray.length(); i++) {

							JSONObject jsonObject = (JSONObject) temporaryArray.get(i);
							// An entry without LoginName makes get throw JSONException, which is
							// caught, so nothing is saved and the popup stays open.
							String loginname = (String) jsonObject.get("LoginName");
							User temporaryUser = new User();
							if (loginname.equals(loginName)) {
								temporaryUser.setLoginName(loginName);
								temporaryUser.setPassWord(newpassword);
								jsonObject.put("PassWord", newpassword);
								ManbuConfig.curUser.setPassWord(newpassword);
								// The stored curUser is a new User holding only the login name and
								// the new password.
								putInSharedPreferences("systemSet", "curUser",
										temporaryUser);
							}

							jsonArray.put(i, jsonObject);
						}
						putInSharedPreferences("systemSet", "SimpleUserInfoList",
								jsonArray.toString());

						Toast.makeText(context,
								getResources().getString(R.string.update_success),
								Toast.LENGTH_SHORT).show();
						// Dismissed only after the preferences are written; a JSON error leaves it
						// open even though the server already accepted the change.
						pWindow.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			}
		}, null);
	}

	/**
	 * Sends the same request as loadDeviceDetail, but its response uses only the device's out
	 * date, shown as the validity label followed by year-month-day.
	 */
	public void getEquipment() {
		mApiExcutor.excuteOnNewThread(Api.GetDeviceDetial, new ApiAction<Device>() {

			@Override
			public Device request(int apiId) {
				Log.i("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
				Map<String, String> map = new HashMap<>();
				if (ManbuConfig.curUser == null) {
					ManbuConfig.curUser = (User) context.getFromChache("curUser");
				}
				map.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
						Device.class, context);
			}

			public void response(ReturnValue returnValue) {
				Device result = (Device) returnValue.result;
				Log.i("loadDeviceDetail()", "获取完毕！result: " + result);
				if (returnValue.isSuccess) {
					date = result.getOutDatetime();

					String dateString = DateUtil.format("yyyy-MM-dd", date);
					textView_time.setText(getResources().getString(R.string.validity)
							+ dateString);
				}
			}
		}, null);
	}

}
