/*
 * Shows and edits the school attendance settings of the device held in ManbuConfig.CurDevice. On
 * view creation, StartTime and schoolcheckSwitch each request the device details: StartTime fills
 * the enter and leave time labels and applies the work mode, and schoolcheckSwitch sets the
 * electronic-fence and RFID switches. Picking a time in a TimePickerDialog stores it in start_time
 * or leave_time, and setEnterTime or setLeaveTime then sends it. Toggling a switch sends its new
 * state, and a failed reply flips the switch back. Each request goes through an ApiExcutor with an
 * ApiAction whose request calls NetHelper.invoke and whose response reads the ReturnValue.
 */
package com.elvilor.s520watch.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.adapter.CheckRecorderAdpater;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX002COWResult;
import com.elvilor.s520watch.entity.SHX520Alarmclock;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.DateUtil;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.ElasticTouchListener;
import com.elvilor.s520watch.view.SwitchView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 学校考勤信息
 */
public class SchoolCheckTimeFragment extends BaseFragment {
	
	public int Alarm_Hour;
	public int Alarm_Minute;
	private LinearLayout layout_schoolsetting;
	private ImageButton imageButton_setting = null;
	private LinearLayout layout_enter;
	private LinearLayout layout_leave;
	private LinearLayout layout_setting_alarm;
	private TextView textView_settingalarm = null;
	private TextView textView_starttime = null;
	private TextView textView_leavetime = null;
	private Button button_sure = null;
	private List<SHX520Alarmclock.SHX520AlarmClockEntity> list = null;
	private TextView textView_time;
	private String title;
	private String content;
	private int state;
	String timeString = null;
	private FragmentManager manager = null;
	private FragmentTransaction transaction;
	private int index = 0;
	private int mode = 0;
	private boolean flag = true;
	private List<SHX002COWResult.SHX002COW> list_shxList = null;
	private CheckRecorderAdpater checkRecorderAdpater = null;
	private List<String> groupList = null;
	private List<List<String>> itemList = null;
	private SchoolCheckFragment2 schoolCheckFragment2;
	private LinearLayout layout_check_recorder = null;
	private Map<String, Object> map = null;
	private List<Map<String, Object>> cowList = null;
	private List<MG_UserMsgM> mesList = null;
	/**
	 * Last picked enter time as HH:mm text. setEnterTime sends this field, so it must be set
	 * before that call.
	 */
	private String start_time;
	/**
	 * Last picked leave time as HH:mm text, read by setLeaveTime in the same way.
	 */
	private String leave_time;
	/**
	 * Filled by StartTime from the device config. Only their hour and minute are shown.
	 */
	Date enter_Time;
	Date leave_Time;
	private SwitchView switchView_first;
	private SwitchView switchView_two;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 设置上一个显示的Fragment对象
		initPreviousPage();
		// The layout is inflated without a parent, so layout parameters on its root element are
		// not resolved against container.
		rootView = inflater.inflate(R.layout.fragment_schooltimecheck, null);
		layout_schoolsetting = (LinearLayout) rootView.findViewById(R.id.layout_fragmentsetting);
		layout_enter = (LinearLayout) rootView.findViewById(R.id.layout_enter);
		layout_leave = (LinearLayout) rootView.findViewById(R.id.layout_leave);
		layout_setting_alarm = (LinearLayout) rootView.findViewById(R.id.layout_setting_alarm);
		// These three views are looked up inside layout_schoolsetting rather than rootView, so
		// they must be children of R.id.layout_fragmentsetting.
		textView_settingalarm = (TextView) layout_schoolsetting.findViewById(R.id.textView_settingclock);
		list = new ArrayList<SHX520Alarmclock.SHX520AlarmClockEntity>();
		textView_starttime = (TextView) layout_schoolsetting.findViewById(R.id.start_time);
		textView_leavetime = (TextView) layout_schoolsetting.findViewById(R.id.leave_time);
		
		layout_check_recorder=(LinearLayout) rootView.findViewById(R.id.layout_check_recorder);
		//电子围栏
		switchView_first = (SwitchView) rootView.findViewById(R.id.switch_first);
		//RFID
		switchView_two = (SwitchView) rootView.findViewById(R.id.switch_two);
		
		
		//隐藏设置按钮
		ImageButton setting=(ImageButton) getActivity().findViewById(R.id.imageButton_setting);
		// The settings button belongs to the activity, so hiding it affects the whole screen, and
		// nothing in this fragment shows it again.
		setting.setVisibility(View.GONE);
		rootView.setOnTouchListener(new ElasticTouchListener());
		//学校开始时间和离校时间
		StartTime();
		//电子围栏和RFID开关状态
		schoolcheckSwitch();
		
		// On sends type "01" and off sends "00". schoolcheckSwitch reads the same codes back and
		// treats only "01" as on.
		switchView_first.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			@Override
			public void onSwitchChanged(View view, boolean open) {
				if(open){
					searchSchoolCheck("01", open);
				}else{
					searchSchoolCheck("00", open);
				}
			}
		});
		
		// The open argument is not passed on, because setRFID reads the switch status itself.
		switchView_two.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			@Override
			public void onSwitchChanged(View view, boolean open) {
				setRFID();
			}
		});
		
		//点击进校时间
		layout_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current clock time in 24-hour mode (the final true), not
				// at the time shown in the label.
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute=calendar.get(Calendar.MINUTE);
				TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), 
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								String hourString;
								// Pads both parts to two digits, so hour 7 and minute 5 give
								// "07:05", the same HH:mm form StartTime displays.
								if(hour < 10) {
									hourString = "0" +  hour;
								} else {
									hourString = String.valueOf(hour);
								}
								String minuteString;
								if(minute < 10) {
									minuteString = "0" + minute;
								} else {
									minuteString = String.valueOf(minute);
								}
								
								// Stored before setEnterTime, because that method sends this field
								// rather than taking a parameter.
								start_time=hourString+":"+minuteString;
								// The label changes at once, before the server replies. A failed
								// reply only shows a toast and leaves the picked time displayed.
								textView_starttime.setText(hourString + ":" + minuteString);
								//设置进校时间
								setEnterTime();
							}
						}, 
						hour, minute, true);
				timePickerDialog.show();
			}
		});
		//点击离校时间
		layout_leave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same picker setup as for the enter time: it opens at the current time in 24-hour
				// mode.
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute=calendar.get(Calendar.MINUTE);
				TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), 
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								String hourString;
								if(hour < 10) {
									hourString = "0" + String.valueOf(hour);
								} else {
									hourString = String.valueOf(hour);
								}
								String minuteString;
								if(minute < 10) {
									minuteString = "0" + String.valueOf(minute);
								} else {
									minuteString = String.valueOf(minute);
								}
								
								// Set before setLeaveTime, which reads leave_time when it builds
								// its parameters.
								leave_time=hourString+":"+minuteString;
								textView_leavetime.setText(leave_time);
								//设置离校时间
								setLeaveTime();
							}
						}, 
						hour, minute, true);
				timePickerDialog.show();
			}
		});
		
		layout_setting_alarm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new SchoolCheckFragment2 replaces the content of
				// R.id.layout_fragment_listitem. addToBackStack lets the back key return to this
				// fragment.
				schoolCheckFragment2 = new SchoolCheckFragment2();
				manager = getActivity().getSupportFragmentManager();
                transaction = manager.beginTransaction();
                //设置上一个显示的Fragment对象
                schoolCheckFragment2.setPreviousPage(SchoolCheckTimeFragment.class);
                transaction.replace(R.id.layout_fragment_listitem, schoolCheckFragment2,"schoolCheckFragment2");
                transaction.addToBackStack(null);
                transaction.commit();
			}
		});
		
		return rootView;
	}
	
	
	//设置进校时间
	public void setEnterTime(){
		timeString = getResources().getString(R.string.enter_time);
		// Builds its own ApiExcutor with newInstance, while the other requests use mApiExcutor.
		ApiExcutor mApiExcutor = ApiExcutor.newInstance(getActivity());
		final Map<String, Object> parms = new HashMap<String, Object>();
		// Needs ManbuConfig.CurDevice to be set. The key is "Serialnumber" with a lower-case n,
		// unlike the "SerialNumber" key of the device-detail requests, and keys are sent exactly
		// as written.
		String number = ManbuConfig.CurDevice.getSerialnumber();
		parms.put("Serialnumber", number);
		parms.put("EnterTime", start_time);
		mApiExcutor.excuteOnNewThread(Api.SHX520UpdateEnterCampusTime,
				new ApiAction<String>() {

					@Override
					public String request(int apiId) {
						// The reply is parsed as a String, which response then finds in
						// returnValue.result.
						return NetHelper.getInstance().invoke(Api.getApi(apiId), parms,
								String.class, context);
					}

					@Override
					public void response(ReturnValue returnValue) {
						// On success the server's reply text replaces start_time and is shown as a
						// toast. On failure only the network-error toast appears.
						if (returnValue.isSuccess) {
							
							start_time = (String) returnValue.result;
							
							Toast.makeText(getActivity(), start_time, Toast.LENGTH_SHORT).show();
						} else {
							ToastUtil.show(context, R.string.tips_network_error);
						}
					}
					
					@Override
					public boolean isSuccessed(String result) {
						return super.isSuccessed(result);
					}

				}, null);
	};
	
	//设置离校时间
	public void setLeaveTime(){
			// Mirrors setEnterTime, with the LeaveTime key and the SHX520UpdateLeaveCampusTime
			// call.
			ApiExcutor mApiExcutor = ApiExcutor.newInstance(getActivity());
			final Map<String, Object> parms = new HashMap<String, Object>();
			String number = ManbuConfig.CurDevice.getSerialnumber();
			parms.put("Serialnumber", number);
			parms.put("LeaveTime", leave_time);
			mApiExcutor.excuteOnNewThread(Api.SHX520UpdateLeaveCampusTime,
					new ApiAction<String>() {

						@Override
						public String request(int apiId) {
							return NetHelper.getInstance().invoke(Api.getApi(apiId), parms,
									String.class, context);
						}

						@Override
						public void response(ReturnValue returnValue) {
							// Unlike setEnterTime, leave_time keeps the picked value, and the
							// reply text is only shown.
							if (returnValue.isSuccess) {
								String leaveString = (String) returnValue.result;
								
								Toast.makeText(getActivity(), leaveString, Toast.LENGTH_SHORT).show();
							} else {
								ToastUtil.show(context, R.string.tips_network_error);
							}
						}
						
						@Override
						public boolean isSuccessed(String result) {
							return super.isSuccessed(result);
						}

					}, null);
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called from onCreateView. It fetches the device details and copies the school times into the
	 * two labels.
	 */
	public void StartTime(){
		//查询设备详情
		final Map<String,Object> time_parms = new HashMap<String, Object>();
		String serialnumber = ManbuConfig.CurDevice.getSerialnumber();
		// This request uses the key "SerialNumber" with a capital N.
		time_parms.put("SerialNumber", serialnumber);
		mApiExcutor.excuteOnNewThread(Api.GetDeviceDetial, new ApiAction<Device>(){

			@Override
			public Device request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), time_parms, Device.class, context);
			}

			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
					Device device = (Device) returnValue.result;
					//工作模式
					SHX520Device_Config shx520Device_Config = device.getSHX520Device_Config();
					// Without a config nothing changes: the labels keep their layout text and the
					// work mode stays as it was.
					if (shx520Device_Config != null) {
						//切换工作模式
						ManbuConfig.switchWorkMode(context, shx520Device_Config.getWorkMode());
						//获取进校和离校时间
						 enter_Time = shx520Device_Config.getEnterCampusTime();
						 leave_Time = shx520Device_Config.getLeaveCampusTime();
						 // An enter time of half past seven in the morning shows as "07:30", and
						 // the date part is dropped.
						 String enterString=DateUtil.format("HH:mm", enter_Time);
						 String leaveString=DateUtil.format("HH:mm", leave_Time);
						
						textView_starttime.setText(enterString);
						textView_leavetime.setText(leaveString);
					}
					
				}
			}

			@Override
			public boolean isSuccessed(Device result) {
				return super.isSuccessed(result);
			}
			
			
		},null);
	};
	
	//电子围栏
	public void searchSchoolCheck(String type,boolean open){
		// type is "01" or "00" from the fence switch. open is kept only so that a failed reply can
		// restore the opposite state.
		final HashMap<String, Object> params = new HashMap<String, Object>();
		String Serialnumber = ManbuConfig.CurDevice.getSerialnumber();
		params.put("Serialnumber",Serialnumber);
		params.put("type",type);
		
		mApiExcutor.excuteOnNewThread(Api.SHX520CowNotiControl, new ApiAction<String>() {
			
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), params, String.class, getActivity());
			}
			
			@Override
			public void response(ReturnValue returnValue) {
				// On failure the switch goes back to the state the watch still has.
				if (!returnValue.isSuccess) {
					switchView_first.setSwitchStatus(!open);
					ToastUtil.show(context, R.string.tips_network_error);
				}
			}
			
			@Override
			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			}
		}, null);
		
	}
	
	
	/**
	 * 
	 * RFID开关控制
	 **/
	public boolean setRFID() {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
		// Flag is stored as a Boolean, and the failure branch casts it back to Boolean, so it must
		// stay one.
		map.put("Flag", switchView_two.getSwitchStatus());
		mApiExcutor.excuteOnNewThread(Api.SHX520RFIDControl,
			new ApiAction<String>() {

				@Override
				public String request(int apiId) {
					return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
							String.class, context);
				}

				@Override
				public void response(ReturnValue returnValue) {
					if (returnValue.isSuccess) {
						String result = (String) returnValue.result;
					} else {
						// Restores the opposite of the sent flag, which is the state the switch
						// had before the tap.
						switchView_two.setSwitchStatus(!(Boolean) map.get("Flag"));
						ToastUtil.show(context, R.string.tips_network_error);
					}
				}

				@Override
				public boolean isSuccessed(String result) {
					return super.isSuccessed(result);
				}

			}, null);
		// Returns true right after handing the request to mApiExcutor, before any reply, so the
		// value says nothing about success.
		return true;
	}
	
	//电子围栏和RFID的信息
	public void schoolcheckSwitch() {
		// Fetches the same device details as StartTime but reads only the fence and RFID states.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("SerialNumber", ManbuConfig.CurDevice.getSerialnumber());

		mApiExcutor.excuteOnNewThread(Api.GetDeviceDetial,
				new ApiAction<Device>() {

					@Override
					public Device request(int apiId) {
						return mNetHelper.invoke(Api.getApi(apiId),
								map, Device.class, context);
					}

					@Override
					public void response(ReturnValue returnValue) {
						// Without a config both switches keep their layout state, as StartTime keeps
						// the time labels.
						if (returnValue.isSuccess && ((Device) returnValue.result).getSHX520Device_Config() != null) {
							
							Device device = (Device) returnValue.result;
							SHX520Device_Config shx520Device_Config = device.getSHX520Device_Config();
							//电子围栏
							String cowNotistate=shx520Device_Config.getCowNoti();
							//FRIDState
							String FRIDState =shx520Device_Config.getFRIDState();
							
							// Any value other than "01", such as "00", turns the switch off.
							if(cowNotistate.equals("01")){
								switchView_first.setSwitchStatus(true);
							}else{
								switchView_first.setSwitchStatus(false);
							}
							// RFID state comes back as the text "true". setRFID sends the switch
							// status as "Flag", so this compares against that value's text form.
							if(FRIDState.equals("true")){
								switchView_two.setSwitchStatus(true);
							}else{
								switchView_two.setSwitchStatus(false);
							}
							
						
						}
					}

					@Override
					public boolean isSuccessed(Device result) {
						return super.isSuccessed(result);
					}

				}, null);
	};
}
