/*
 * Shows a watch's four stored phone numbers (two call buttons, SOS and listen) behind four
 * buttons, and lets the user edit each one in a shared popup. It also drives a firewall switch in
 * the title bar. loadDeviceDetail fetches the device on a worker thread and fills phoneNumbers,
 * the array that every save reads from. The listen number is saved through its own call carrying
 * only ListenNo. The other three are saved together with all four slots, so they need a completed
 * load first. Tags set when the popup opens carry the chosen button into the save handler and into
 * the load response.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device;
import com.elvilor.s520watch.entity.DeviceSearchOpt;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;
import com.elvilor.s520watch.entity.MobileDevicAndLocationSet;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.SwitchView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyProtectFragment extends BaseFragment{

	private Button imageButton_father_number = null;
	private Button imageButton_mother_number = null;
	private Button imageButton_sos_number = null;
	private Button imageButton_listener = null;
	private PopupWindow popupWindow = null;
	private LayoutInflater layoutInflater;
	private View popView = null;
	private EditText editText = null;
	private Button button_sure = null;
	private Button button_cancel = null;
	private String nameString = null;
	private TextView textView_phone = null;
	private String person_number = null;
	/**
	 * Slots indexed by opt: 0 is ButtonNo1 (father), 1 is ButtonNo2 (mother), 2 is SOSNo, 3 is
	 * ListenNo; they stay "" until a load response fills them.
	 */
	private final String[] phoneNumbers = new String[] {"","","",""};
	/**
	 * Assigned on the worker thread inside loadDeviceDetail's request, so it may be null before
	 * the first load returns or if that call yields nothing.
	 */
	private Device device;
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private TextView textView_switch;
	private ImageButton imageButton_switch_return; 
	private TextView tv_switch;
	private SwitchView sv_switch;
	
	/**
	 * 初始化标题栏
	 */
	@Override
	public void initNavBar(View view) {
		// Only the first call finds the views, registers listeners and queries the firewall; later
		// calls with the same fragment do nothing.
		if (textView_switch==null) {
			textView_switch = (TextView)view.findViewById(R.id.textView_switch);
			tv_switch = (TextView)view.findViewById(R.id.tv_switch);
			
			tv_switch.setText(R.string.firewall_switch);
			textView_switch.setText(getResources().getStringArray(R.array.picName)[3]);
			imageButton_switch_return = (ImageButton)view.findViewById(R.id.imageButton_switch_return);
			imageButton_switch_return.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doReturn();		
				}
			});
			sv_switch = (SwitchView)view.findViewById(R.id.sv_switch);
			sv_switch.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
				
				@Override
				public void onSwitchChanged(View v, final boolean enable) {
					// Sends the new switch position as Flag for the current serial number.
					mApiExcutor.excuteOnNewThread(Api.SHX520FireWallSetting, new ApiAction<String>() {

						@Override
						public String request(int optid) {
							Map<String, Object> findParams = new HashMap<String, Object>();
							findParams.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber()); 		
							findParams.put("Flag", enable);
							return mNetHelper.invoke(Api.getApi(optid), findParams, String.class, context);
						}
						
						@Override
						public boolean isSuccessed(String result){
							return super.isSuccessed(result);
						}
						public void response(ReturnValue returnValue) {
							if (returnValue.isSuccess) {
								ToastUtil.show(context, returnValue.result.toString());
							}
							// Runs whether or not the call succeeded; one second later the state
							// is read back, so the switch ends up showing the device's real
							// setting rather than the tapped one.
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									initFirewallState();
								}
							}, 1000);
							
						}
					}, null);
				}
			});
			
			initFirewallState();
		}
	
	}
	
	private void initFirewallState(){
		mApiExcutor.excuteOnNewThread(Api.GetSHX520_Config, new ApiAction<SHX520Device_Config>() {

			@Override
			public SHX520Device_Config request(int optid) {
				Map<String, Object> findParams = new HashMap<String, Object>();
				findParams.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber()); 		 
				return mNetHelper.invoke(Api.getApi(optid), findParams, SHX520Device_Config.class, context);
			}
			
			@Override
			public boolean isSuccessed(SHX520Device_Config result){
				// Success here means "firewall on": the call must succeed and Fanghuoqiang must be
				// the string "true", so a failed request is shown as off.
				return (super.isSuccessed(result)) && ("true".equals(result.getFanghuoqiang()));
			}
			
			@Override
			public void response(ReturnValue returnValue) {
				// isSuccess carries the on/off state computed in isSuccessed, not just whether the
				// request went through.
				sv_switch.setSwitchStatus(returnValue.isSuccess);
				if (returnValue.isSuccess) {
					ToastUtil.show(context, R.string.fire_wall_on);
				}else{
					ToastUtil.show(context, R.string.fire_wall_off);
				}
			}
		}, null);
	}

	 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initPreviousPage();
		// The inflater is kept because setPhoneNO inflates the popup later, on first use.
		this.layoutInflater = inflater;
		this.rootView = inflater.inflate(R.layout.fragment_familyprotect, null);
		initView();
		
		// Started here so the four slots are usually filled before the user opens the popup.
		loadDeviceDetail();
		
		return rootView;
	}
	
	

	private void initView() {
		imageButton_father_number = (Button) rootView.findViewById(R.id.imageButton_father);
		imageButton_mother_number = (Button) rootView.findViewById(R.id.imageButton_mother);
		imageButton_sos_number = (Button) rootView.findViewById(R.id.imageButton_sos);
		imageButton_listener = (Button) rootView.findViewById(R.id.imageButton_listener);
		imageButton_father_number.setOnClickListener(mOnClickListener);
		imageButton_mother_number.setOnClickListener(mOnClickListener);
		imageButton_sos_number.setOnClickListener(mOnClickListener);
		imageButton_listener.setOnClickListener(mOnClickListener);
	}

	/**
	 * Shared by all four buttons; the view id alone decides which number is edited.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setPhoneNO(v.getId());
		}
	};

	
	
	/**
	 * 设置号码
	 */
	private void setPhoneNO (int textId) {
		boolean ishavePhone = false;
		// A tap while the popup is already showing is ignored.
		if(popupWindow == null || !popupWindow.isShowing()) {
			SHX520Device_Config sHX520Device_Config = null;
			
			// Without a device the field opens empty and a load starts; when it finishes, its
			// response writes the loaded value into the field if the popup is still open.
			if (device==null) {
				loadDeviceDetail();
			}else{
				sHX520Device_Config = device.getSHX520Device_Config();
				if (sHX520Device_Config != null) {
					ishavePhone = true;
				}
			}
			
			String title = null;
			// opt is the phoneNumbers index. For example, the mother button gives title "mother",
			// the ButtonNo2 prefill and opt 1, so a save writes phoneNumbers[1].
			int opt = 0;
			switch (textId) {
			case R.id.imageButton_father:
				title = getResources().getString(R.string.father);
				nameString = ishavePhone ? sHX520Device_Config.getButtonNo1() : "";
				opt = 0;
				break;
				
			case R.id.imageButton_sos:
				title = getResources().getString(R.string.sos);
				nameString = ishavePhone ? sHX520Device_Config.getSOSNo() : "";
				opt = 2;
				break;
				
			case R.id.imageButton_mother: 
				title = getResources().getString(R.string.mother);
				nameString = ishavePhone ? sHX520Device_Config.getButtonNo2() : "";
				opt = 1;
				break;
				
			case R.id.imageButton_listener:	
				title = getResources().getString(R.string.listen);
				nameString = ishavePhone ? sHX520Device_Config.getListenNo() : "";
				opt = 3;
				break;
			}
			// Built once and reused; the listeners below read the current choice from tags rather
			// than from captured values, so they stay valid for every later opening.
			if (popupWindow == null) {
				popView = layoutInflater.inflate(R.layout.popwindow_parent_phone, null);
				textView_phone = (TextView) popView.findViewById(R.id.textView_phone);
				editText = (EditText) popView.findViewById(R.id.editText_name);
				// Two thirds of the screen width by two fifths of its height, e.g. 720 x 768 px on
				// a 1080 x 1920 screen.
				popupWindow = new PopupWindow(popView, context.getScreenPxWidth()*2/3, context.getScreenPxHeight()*2/5);
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(false);
				button_cancel = (Button) popView.findViewById(R.id.button_cancel);
				button_sure = (Button) popView.findViewById(R.id.button_sure);

				button_sure.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						nameString = editText.getText().toString();
						nameString = nameString == null ? "" : nameString;
						// a detail load that ends meanwhile rewrites nameString, so the request takes this copy
						final String number = nameString;
						editText.setText("");
						
						// Set by the last opening of the popup, so it matches the button that was
						// tapped.
						int opt = (Integer) button_sure.getTag();
						// The listen number goes through its own call with only ListenNo, so it
						// does not depend on device being loaded.
						if(opt == 3) {
							mApiExcutor.excuteOnNewThread(Api.SHX520SetListenNo, new ApiAction<String>() {
	
								@Override
								public String request(int optid) {
									Map<String, Object> findParams = new HashMap<String, Object>();
									int i=(Integer) button_sure.getTag();
									// The slot is written here, on the worker thread, with the
									// number read when the button was tapped.
									phoneNumbers[i] = number;
									// The serial comes from CurDevice, which loadDeviceDetail
									// replaces only when the device list has a matching entry.
									findParams.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
									findParams.put("ListenNo", phoneNumbers[3]);
									return mNetHelper.invoke(Api.getApi(optid), findParams, String.class, context);
								}
								
								@Override
								public void response(ReturnValue returnValue) {
									
									if (returnValue.isSuccess) {
										ToastUtil.show(context, returnValue.result.toString());
										// Reloading on success refreshes device and all four slots
										// from the server.
										loadDeviceDetail();
									}else{
										ToastUtil.show(context, R.string.tips_data_operation_fail);
									}
									// Dismissed only when the response arrives, whatever the
									// outcome.
									popupWindow.dismiss();
								}
							}, null);
						}else if(device == null){
							// The save sends all four numbers, so the three slots not being edited
							// must already hold the device's current values. They are only filled
							// after a successful loadDeviceDetail; before that they are still "",
							// and sending them would erase the numbers on the watch.
							ToastUtil.show(context, R.string.tips_data_operation_fail);
							popupWindow.dismiss();
						}else{
							mApiExcutor.excuteOnNewThread(Api.SHX520SetManyPhoneConfig, new ApiAction<String>() {

								@Override
								public String request(int optid) {
									Map<String, Object> findParams = new HashMap<String, Object>();
									int i=(Integer) button_sure.getTag();
									// Only the edited slot changes; the other three keep the
									// values from the last load response.
									phoneNumbers[i] = number;
									findParams.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
									findParams.put("ButtonNo1", phoneNumbers[0]);
									findParams.put("ButtonNo2", phoneNumbers[1]);
									findParams.put("SOSNo", phoneNumbers[2]);
									findParams.put("ListenNo", phoneNumbers[3]);
									return mNetHelper.invoke(Api.getApi(optid), findParams, String.class, context);
								}
								
								@Override
								public void response(ReturnValue returnValue) {
									
									if (returnValue.isSuccess) {
										ToastUtil.show(context, returnValue.result.toString());
										loadDeviceDetail();
									}else{
										ToastUtil.show(context, R.string.tips_data_operation_fail);
									}
									popupWindow.dismiss();
								}
							}, null);
						}

					}
				});
				button_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Cancelling discards the typed text; phoneNumbers is left as it was.
						editText.setText("");
						popupWindow.dismiss();
					}
				});
			}
			textView_phone.setText(title);
			// The load response reads this button id to decide which slot to show in the open
			// popup.
			editText.setTag(textId);
			button_sure.setTag(opt);
			editText.setText(nameString);
			popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
		
	}

	/**
	 * 加载设备详情
	 */
	
	void loadDeviceDetail() {
		// Makes two network calls on a worker thread: the device detail and a device-list search
		// used to refresh ManbuConfig.CurDevice.
		mApiExcutor.excuteOnNewThread(Api.GetDeviceDetial, new ApiAction<Device>() {

			@Override
			public Device request(int optid) {
				Log.i("LoadDeviceDetailTask", "LoadDeviceDetailTask开始获取设备信息...");
				Map<String, String> findParams = new HashMap<String, String>();// 参数集
				// The user is restored from the cache when missing; if there is still none, the
				// request returns the current device without any network call.
				if(ManbuConfig.curUser == null) {
					ManbuConfig.curUser = (User) context.getFromChache("curUser");
				}
				if (ManbuConfig.curUser == null) {
					return device;
				}
	
				findParams.put("SerialNumber", ManbuConfig.getCurDeviceSerialnumber());
				// Written straight into the field from the worker thread, so device already holds
				// this result when response runs.
				device = NetHelper.getInstance().invoke(Api.getApi(optid), findParams, Device.class, context);
				
				
				//获取当前设备的列表信息
				DeviceSearchOpt deviceSearchOpt = new DeviceSearchOpt();
				NetHelper netHelper = NetHelper.getInstance();
				// Searches by serial number as login name, first page of ten rows; CurDevice is
				// replaced only by a row whose serial matches exactly, otherwise it keeps its old
				// value.
				deviceSearchOpt.setLoginName(ManbuConfig.getCurDeviceSerialnumber());
				deviceSearchOpt.setIncludLow(true);
				deviceSearchOpt.setPageIndex(1);
				deviceSearchOpt.setPageSize(10);
				MobileDevicAndLocation curDevice = null;
				MobileDevicAndLocationSet response = netHelper.GetDeviceList(deviceSearchOpt, context);
				List<MobileDevicAndLocation> deviceList = response.getRows();
				if(deviceList != null && deviceList.size() > 0) {
					String key = ManbuConfig.getCurDeviceSerialnumber();
					for (MobileDevicAndLocation item : deviceList) {
						if(item.getSerialnumber().equals(key)){
							curDevice = item;
							break;
						}
					}
				}
				if(curDevice != null) {
					ManbuConfig.CurDevice = curDevice;
					Log.i("SSSSS", ManbuConfig.CurDevice.toString());
				}
				
				return device;
			}

			@Override
			public void response(ReturnValue returnValue) {
				Device result = (Device) returnValue.result;
				Log.i("loadDeviceDetail()", "获取完毕！result: " + result);
				
				if(returnValue.isSuccess) {
					// Reads the field, which is the same object the request returned.
					SHX520Device_Config sHX520Device_Config = device.getSHX520Device_Config();
					boolean ishavePhone = false;
					if (sHX520Device_Config != null) {
						ishavePhone = true;
					}
					if(ishavePhone) {
						// The work mode is applied only when the device carries a config.
						ManbuConfig.switchWorkMode(context, sHX520Device_Config.getWorkMode());
					}
					// Null numbers become "", and a device without a config clears all four slots
					// to "".
					phoneNumbers[0] = (ishavePhone ? (sHX520Device_Config.getButtonNo1() == null ? "" : sHX520Device_Config.getButtonNo1()) : "") ;
					phoneNumbers[1] = (ishavePhone ? (sHX520Device_Config.getButtonNo2() == null ? "" : sHX520Device_Config.getButtonNo2()) : "");
					phoneNumbers[2] = (ishavePhone ? (sHX520Device_Config.getSOSNo() == null ? "" : sHX520Device_Config.getSOSNo()) : "");
					phoneNumbers[3] = (ishavePhone ? (sHX520Device_Config.getListenNo() == null ? "" : sHX520Device_Config.getListenNo()) : "");
		
					// An open popup gets the freshly loaded value for its slot, which overwrites
					// anything the user has typed so far.
					if(popupWindow != null && popupWindow.isShowing()) {
						// 输入框的 tag 是所点击按钮的 id
						int key = (Integer) editText.getTag();
						switch (key) {
						case R.id.imageButton_father:
							nameString = phoneNumbers[0];
							break;
		
						case R.id.imageButton_mother:
							nameString = phoneNumbers[1];
							break;
		
						case R.id.imageButton_sos:
							nameString = phoneNumbers[2];
							break;
						case R.id.imageButton_listener:
							nameString = phoneNumbers[3];
							break;
						}
						editText.setText(nameString);
					}
				}
			}
		}, null);
	}
}
