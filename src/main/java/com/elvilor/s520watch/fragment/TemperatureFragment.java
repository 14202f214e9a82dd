/*
 * Runs a body-temperature test on the current device from a screen with a start button, a round
 * progress bar and a result popup. When the view is created it asks the server for the device's
 * online state and its config. The config reply shows the last reading and, if the device is
 * already testing, resumes the progress. A tap starts a test on the server and a background loop
 * that advances the bar every 1.2 s; when the loop reaches 100 it requests the reading, which
 * fills the popup and ends the test. The tap handler, the loops and the server replies all share
 * testState, progress and resultString.
 */
package com.elvilor.s520watch.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.GetSHX520_Config;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520GetTemperature;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.RoundProgressBar;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Temperature test screen. testState holds the button state: 0 idle, 1 test running (taps fall to
 * default and do nothing), 2 test ended (result or failure shown).
 */
public class TemperatureFragment extends BaseFragment {

	private Button button_starttest = null;
	private TextView textView_title;
	int type = 0;
	private PopupWindow mPopupWindow = null;
	private View popView = null;
	private Button button_close = null;
	private TextView textView = null;
	private TextView textView_temperature = null;
	private int progress = 0;
	private RoundProgressBar progressBar = null;
	private int testState = 0;
	private double temperatures;
	private TimerTask timerTask;
	private Timer timer = null;
	private String resultString;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initNavBar(View navbar) {
		// The title setup runs only on the first call, because textView_title stays set
		// afterwards; it shows entry 5 of the picName array and hides the settings button.
		if(textView_title==null){
			textView_title = (TextView) navbar.findViewById(R.id.textView_title);
			
			textView_title.setText(getResources().getStringArray(R.array.picName)[5]);
			
			ImageButton imageButton_setting = (ImageButton) navbar.findViewById(R.id.imageButton_setting);
			imageButton_setting.setVisibility(View.GONE);
		}

		// When opened from MapFragment the page drops its left margin. The cast needs navbar to
		// sit inside a LinearLayout.
		if (MapFragment.class.equals(ComeFrom)) {
			((LinearLayout.LayoutParams)navbar.getLayoutParams()).leftMargin = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initPreviousPage();
		// rootView is kept between calls, so the views, popup, listener and the two requests are
		// created only the first time; coming back reuses them with whatever state they hold.
		if (rootView == null) {
			// 将自定义的布局文件设置给fragment
			rootView = inflater.inflate(R.layout.fragment_temperature, null);
			button_starttest = (Button) rootView.findViewById(R.id.button_start_test);
			popView = LayoutInflater.from(context).inflate(R.layout.popwindow_temperature, null);
			// The popup is two thirds of the screen width and two fifths of its height, e.g. a
			// 1080x1920 px screen gives 720x768.
			mPopupWindow = new PopupWindow(popView, context.getScreenPxWidth() * 2 / 3, context.getScreenPxHeight() * 2 / 5);
			button_close = (Button) popView.findViewById(R.id.button_close);
			textView = (TextView) popView.findViewById(R.id.textView_temperature_content);
			textView_temperature = (TextView) rootView.findViewById(R.id.textView_temperature);
			progressBar = (RoundProgressBar) rootView.findViewById(R.id.roundProgressBar);
			progressBar.setVisibility(View.GONE);
			
			// Both requests run asynchronously, so their replies may arrive in either order; until
			// the online reply stores resultString, taps are refused.
			isOnLineState();
			
			getFirstTemperature();
			button_starttest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (testState) {
					case 0:
						// A test starts only when the online call has stored exactly "0"; a null
						// resultString, from a pending or failed call, goes to the toast in the
						// else branch.
						if("0".equals(resultString)){
							progressBar.setVisibility(View.VISIBLE);
							String text=getResources().getString(R.string.is_testing);
							button_starttest.setText(text);
							testTemperature();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Each pass adds one and then sleeps 1200 ms, so after the
									// 100th sleep progress is 100 and the reading is requested,
									// about 120 s after the start; one more pass takes progress to
									// 101 and ends the loop.
									while (progress <= 100) {
										progress++;
										progressBar.setProgress(progress);
										try {
											Thread.sleep(1200);
											if(progress==100){
												getTemperatures();
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							}).start();
							// It is set only after the thread starts; while it is 1, taps fall to
							// default and are ignored.
							testState = 1;
						}else{
							ToastUtil.show(context, getResources().getString(R.string.isnoline));
						}
						break;
					case 2:
						String string = getActivity().getResources().getString(R.string.start_test);
						button_starttest.setText(string);
						// Resetting is required because a finished loop leaves progress at 101,
						// and a new loop would exit at once without ever requesting a reading.
						progress = 0;
						testState = 0;
						progressBar.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			});
		}
		return rootView;
	}


	/**
	 * 开始测体温
	 * 
	 */
	public void testTemperature() {
		// The serial number is sent with type 1; on success the reply only shows a toast, on
		// failure nothing is shown, and the progress loop runs either way.
		Map<String, Object> map = new HashMap<>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		map.put("type", 1);
		mApiExcutor.excuteOnNewThread(Api.SHX520StartTemperatureTest, new ApiAction<String>() {
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map, String.class, context);
			}

			@Override
			public void response(ReturnValue value) {

				if (value.isSuccess) {
					Toast.makeText(context, "开始测试" + value.result, Toast.LENGTH_SHORT).show();
				}
			}

			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			};
		}, null);
	}

	/**
	 * 获取体温
	 * 
	 */
	public void getTemperatures() {
		Map<String, Object> map = new HashMap<>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		mApiExcutor.excuteOnNewThread(Api.SHX520GetTemperature, new ApiAction<SHX520GetTemperature>() {
			@Override
			public SHX520GetTemperature request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map,
						SHX520GetTemperature.class, context);
			}

			@Override
			public void response(ReturnValue value) {
				// The progress thread outlives the page, so the reading can arrive after it is left.
				if (!isAdded()) {
					return;
				}
				if (value.isSuccess) {
					SHX520GetTemperature Temperature = (SHX520GetTemperature) value.result;
					temperatures = Temperature.getValue();
					String Desc = Temperature.getDesc();
					Temperature.isIsNormal();
					Toast.makeText(getActivity(),getResources().getString(R.string.test_success), Toast.LENGTH_SHORT).show();
					// The reading is divided by 100 before display, e.g. 3650 shows 36.5℃; a zero
					// value, or one outside 35 to 40, shows only the description, otherwise the
					// value is added to the text and the main label is updated too.
					if (temperatures / 100 == 0) {
						textView.setText(Desc);
					} else if (temperatures / 100 > 40 || temperatures / 100 < 35) {
						textView.setText(Desc);
					} else {
						textView.setText(getResources().getString(R.string.temperature) + Desc + temperatures / 100 + "℃");
						textView_temperature.setText(temperatures / 100 + "℃");
					}
					String textfinish=getActivity().getResources().getString(R.string.testfinish);
					button_starttest.setText(textfinish);
					// The popup is shown centred over rootView; the options set after it take
					// effect through update().
					mPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
					mPopupWindow.setOutsideTouchable(true);
					mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
					mPopupWindow.setFocusable(true);
					mPopupWindow.update();
					// State 2 makes the next tap reset the button and the bar for a new test.
					testState = 2;
					if (mPopupWindow.isShowing()) {
						// The listener is set again for each reading; closing dismisses the popup
						// and leaves its text as the bare value, e.g. 36.5℃.
						button_close.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mPopupWindow.dismiss();
								textView.setText(temperatures / 100 + "℃");
							}
						});
					}
				} else {
					// The test ends without a reading; the next tap resets the screen as after a result.
					ToastUtil.show(context, R.string.tips_network_error);
					button_starttest.setText(R.string.testfinish);
					testState = 2;
				}
			}

			public boolean isSuccessed(SHX520GetTemperature result) {
				return super.isSuccessed(result);
			};
		}, null);
	}

	/**
	 * 获取等流程第一次进界面时的获取体温
	 * 
	 */
	public void getFirstTemperature() {
		Map<String, Object> map = new HashMap<>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		mApiExcutor.excuteOnNewThread(Api.GetSHX520_Config, new ApiAction<GetSHX520_Config>() {
			@Override
			public GetSHX520_Config request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map, GetSHX520_Config.class, context);
			}

			@Override
			public void response(ReturnValue value) {
				// The label is filled only if the page is still attached; on failure it keeps the
				// layout's text.
				if (value.isSuccess && isAdded()) {
					GetSHX520_Config shx520_Config = (GetSHX520_Config) value.result;
					double temperature = shx520_Config.getTemperature();
				    boolean isTesting = shx520_Config.isIsTemperatureTest();
					// A zero reading shows a fixed default text instead of 0.
					if(temperature==0){
						textView_temperature.setText(37.2+"℃");
					}else{
						textView_temperature.setText(temperature/100+"℃");
					}
					// If a test is already running on the device, the progress bar resumes and the
					// button locks, as in a test started by a tap, unless a tap has started one.
					if(isTesting && testState == 0){
						progressBar.setVisibility(View.VISIBLE);
						String text=getResources().getString(R.string.is_testing);
						button_starttest.setText(text);
						new Thread(new Runnable() {
							@Override
							public void run() {
								while (progress <= 100) {
									progress++;
									progressBar.setProgress(progress);
									try {
										Thread.sleep(1200);
										if(progress==100){
											getTemperatures();
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
						testState = 1;
					}
					
				}
			}

			public boolean isSuccessed(GetSHX520_Config result) {
				return super.isSuccessed(result);
			};
		}, null);
	}
	
	/**
	 * Only a successful reply stores the raw result string; a failure leaves resultString as it
	 * was, which is null on the first call.
	 */
	public void isOnLineState() {
		Map<String, Object> map = new HashMap<>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		mApiExcutor.excuteOnNewThread(Api.GetDeviceOnlineState, new ApiAction<String>() {
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map, String.class, context);
			}

			@Override
			public void response(ReturnValue value) {
				if (value.isSuccess) {
					resultString = (String) value.result;
				}
			}

			public boolean isSuccessed(String result) {
				return super.isSuccessed(result);
			};
		}, null);
	}
}
