/*
 * Shows the watch's current step count with duration, calories and distance, refreshed by a
 * 20-second timer while the fragment is resumed and a current device is set. The toggle sends a
 * start or stop step command and the refresh icon sends a reset. The result icon opens
 * PedometerTwoFragment on top of this one. Each network call goes through mApiExcutor: request
 * builds a map keyed by Serialnumber, and response either updates the views or shows the returned
 * text as a toast.
 */
package com.elvilor.s520watch.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX009PedometerCur;
import com.elvilor.s520watch.utils.StringUtil;
import com.elvilor.s520watch.utils.ToastUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 计步
 *
 */
public class PedometerFragment extends BaseFragment {

	private TextView title_name, tv_passometer_count;
	private ImageView left_image, title_imgview;
	private ImageView img_refresh;
	private ImageView pedometer_result;
	private ToggleButton btn_start;
	private TextView tv_reliang_value, tv_time_value, tv_mil_value;// 热量，时长，米
	/**
	 * Last poll result; overwritten on every response, including failed ones.
	 */
	private SHX009PedometerCur resultDataRows;
	private FragmentManager mFragmentManager;
	public ProgressDialog pd;

	@Override
	public void initNavBar(View v) {
		((TextView) v.findViewById(R.id.textView_title)).setText(R.string.sliding_pedometer);
		v.findViewById(R.id.imageButton_setting).setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and listeners are set up once and reused when the fragment comes back.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_pedometer, null);
			tv_passometer_count = (TextView) rootView.findViewById(R.id.tv_passometer_count);
			img_refresh = (ImageView) rootView.findViewById(R.id.img_refresh);
			pedometer_result = (ImageView) rootView.findViewById(R.id.pedometer_result);
			img_refresh.setOnClickListener(mOnClickListener);
			pedometer_result.setOnClickListener(mOnClickListener);

			tv_reliang_value = (TextView) rootView.findViewById(R.id.tv_reliang_value);
			tv_time_value = (TextView) rootView.findViewById(R.id.tv_time_value);
			tv_mil_value = (TextView) rootView.findViewById(R.id.tv_mil_value);
			btn_start = (ToggleButton) rootView.findViewById(R.id.btn_start);

			// For Chinese, zh-CN gets the _cn toggle selector and any other zh region gets _hk;
			// other languages keep the layout's background.
			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			String country = locale.getCountry();
			if("zh".equals(language)){
				if("CN".equals(country)){
					btn_start.setBackgroundResource(R.drawable.p_toggle_btn_selector_cn);
				}else{
					btn_start.setBackgroundResource(R.drawable.p_toggle_btn_selector_hk);
				}
			}

			btn_start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// With no current device, the toggle changes state locally but nothing is
					// sent.
					if(ManbuConfig.CurDevice != null){
						// Copied into a final local so the anonymous ApiAction can read it when
						// the request runs.
						final boolean isChecked = arg1;
						mApiExcutor.excuteOnNewThread(Api.SHX520StartStep, new ApiAction<String>() {

							@Override
							public String request(int apiId) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
								// Sends 1 when checked (start) and 0 when unchecked.
								map.put("value", isChecked ? 1 : 0);
								return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
							}

							@Override
							public void response(ReturnValue mReturnValue) {
								if(mReturnValue.isSuccess){
									// The server's returned text is shown as-is in the toast.
									ToastUtil.show(context, mReturnValue.result.toString());
								}
							}
						}, null);
					}
				}
			});
		}
		return rootView;
	}

	// 获取手表计数值数据
	private Timer timer;
	private TimerTask timerTask;

	private void startTimer() {
		// Each tick only hands a request to mApiExcutor; the timer thread does no network work
		// itself.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				mApiExcutor.excuteOnNewThread(Api.GetSHX009PedometerCur, new ApiAction<SHX009PedometerCur>() {
					@Override
					public SHX009PedometerCur request(int apiId) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
						return mNetHelper.invoke(Api.getApi(apiId), map, SHX009PedometerCur.class, context);
					}

					@Override
					public void response(ReturnValue mReturnValue) {
						resultDataRows = (SHX009PedometerCur)mReturnValue.result;
						// Views change only on success; calories and distance are passed through
						// StringUtil.subStr with a length of 5.
						if (mReturnValue.isSuccess) {
							tv_passometer_count.setText(String.valueOf(resultDataRows.getValue()));
							tv_time_value.setText(resultDataRows.getStrLength());
							tv_reliang_value.setText(StringUtil.subStr(resultDataRows.getK(),5));
							tv_mil_value.setText(StringUtil.subStr(resultDataRows.getMi(),5));
						}
					}
				},null);
			}
		};
		// First poll runs at once, then repeats with a 20000 ms (20 s) fixed delay between runs.
		timer.schedule(timerTask, 0, 20000);
	}

	/**
	 * Cancels and clears both handles; any exception is logged rather than thrown, so the
	 * lifecycle callbacks that call it still reach super.
	 */
	void ClearTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		} catch (Exception exp) {
			Log.e("ClearTimer()", exp);
		}
	}

	@Override
	public void onPause() {
		ClearTimer();
		super.onPause();
	}

	@Override
	public void onStop() {
		ClearTimer();
		super.onStop();
	}

	@Override
	public void onResume() {
		// Polling starts only if a device is selected at resume; each tick then reads the device's
		// serial number afresh.
		if(ManbuConfig.CurDevice != null){
			startTimer();
		}
		super.onResume();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.pedometer_result:
					doReClick(view);
					break;
				case R.id.img_refresh:
					doReset(view);
					break;
			}
		}
	};

	private double base_cal = 0.05;

	public void doReClick(View view) {
		// The FragmentManager is looked up on first use and cached.
		if (mFragmentManager == null) {
			mFragmentManager = context.getSupportFragmentManager();
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// Hides this fragment and adds the new one instead of replacing, so this view and its
		// state stay alive underneath and reappear on Back.
		transaction.hide(this);
		transaction.add(R.id.layout_fragment_listitem, new PedometerTwoFragment());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void doReset(View view) {
		if(ManbuConfig.CurDevice != null){
			mApiExcutor.excuteOnNewThread(Api.SHX009Resetdometer, new ApiAction<String>() {
				@Override
				public String request(int apiId){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("Serialnumber", ManbuConfig.CurDevice.getSerialnumber());
					return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
				}

				@Override
				public boolean isSuccessed(String result){
					// Any result the base check accepts counts as success here, unlike the reward
					// call, which also requires "0".
					return super.isSuccessed(result);
				}

				@Override
				public void response(ReturnValue mReturnValue){
					// On success the server's reply text is shown; failures are silent.
					if(mReturnValue.isSuccess){
						ToastUtil.show(context, mReturnValue.result.toString());
					}
				}
			}, null);
		}
	}
}
