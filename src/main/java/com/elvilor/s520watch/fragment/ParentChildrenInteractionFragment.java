/*
 * Lets a parent pick one of three step targets for the watch's pedometer task, then either opens
 * the task-progress screen or asks for a reward text first. While the fragment is resumed, a
 * one-second timer polls the device configuration into the shared config field and enables the
 * task tiles to match any running target. onPause and onStop cancel that timer. A tile click
 * records its target in steps, then checks config: if a task is already running it goes straight
 * to PedometterTaskProgressFragment, otherwise it shows the reward popup. The popup's confirm
 * button sends the target and reward and, on success, opens the same progress screen.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 家长亲子互动
 *
 */
public class ParentChildrenInteractionFragment extends BaseFragment{
	
	/**
	 * The three task tiles; each poll response rewrites their enabled state.
	 */
	FrameLayout isssue_simple_task, isssue_normal_task, isssue_hard_task;
	private TextView textView_title;
	private FragmentManager mFragmentManager;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Latest device config from the poll; it stays null until the first successful response, so a
	 * click before then always opens the reward popup.
	 */
	private SHX520Device_Config config;
	/**
	 * Target chosen by the last tile click; read later by the popup's request and by the progress
	 * screen's arguments.
	 */
	private int steps = 0;
	private LayoutInflater layoutInflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		initPreviousPage();
		// The view is built once and kept in rootView, so returning to this fragment from the back
		// stack reuses the same tiles and listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_parent_child, null);
			isssue_simple_task = (FrameLayout) rootView.findViewById(R.id.isssue_simple_task);
			isssue_normal_task = (FrameLayout) rootView.findViewById(R.id.isssue_normal_task);
			isssue_hard_task = (FrameLayout) rootView.findViewById(R.id.isssue_hard_task);

			isssue_simple_task.setOnClickListener(mOnClickListener);
			isssue_normal_task.setOnClickListener(mOnClickListener);
			isssue_hard_task.setOnClickListener(mOnClickListener);
		}
		// Kept for showSetRewardsWindow, which inflates the popup layout only on first use.
		layoutInflater = inflater;
		return rootView;
	}

	@Override
	public void initNavBar(View navbar) {
		if (textView_title == null) {// 顶部标题
			textView_title = (TextView) navbar.findViewById(R.id.textView_title);
			// The title is element 6 of the picName string array.
			textView_title.setText(getResources().getStringArray(R.array.picName)[6]);
			ImageButton id_image_button_setting = (ImageButton) navbar
					.findViewById(R.id.imageButton_setting);
			id_image_button_setting.setVisibility(View.GONE);

		}
		// When reached from MapFragment, the nav bar's left margin is set to zero on its existing
		// layout params.
		if(MapFragment.class.equals(ComeFrom)){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) navbar.getLayoutParams();
			lp.leftMargin = 0;
		}
	}


	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Maps tile to target: simple gives 3000, normal 6000 and hard 12000; any other id
			// leaves steps at its previous value.
			switch (view.getId()) {
				case R.id.isssue_simple_task:
					steps = 3000;
					break;
				case R.id.isssue_normal_task:
					steps = 6000;
					break;
				case R.id.isssue_hard_task:
					steps = 12000;
					break;
			}
			// True only once a poll has returned a config with the pedometer flag set.
			boolean isTarget =
					config != null && config.getIsPerdometerRunning();
			if (isTarget) {
				//已发布任务,直接跳转到进度界面
				PedometterTaskProgressFragment mPedometterTaskProgressFragment = new PedometterTaskProgressFragment();
				Bundle mBoundle = new Bundle();
				mBoundle.putSerializable("config", config);
				mBoundle.putInt("steps", steps);//设置好目标
				mBoundle.putSerializable("ComeFrom", ParentChildrenInteractionFragment.class);
				mPedometterTaskProgressFragment.setArguments(mBoundle);
				// Replaces the list container and adds to the back stack, so Back returns here.
				FragmentTransaction transaction = context.getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.layout_fragment_listitem,
						mPedometterTaskProgressFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			} else {
				showSetRewardsWindow(view);
			}
		}
	};

	/**
	 * Cancels and clears both handles; a second call, as when onStop follows onPause, finds them
	 * null and does nothing.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	private void startTimer() {
		// Daemon timer thread; each tick only hands the request to mApiExcutor.
		mTimer = new Timer(true);
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mApiExcutor.excuteOnNewThread(Api.GetSHX520_Config,
						new ApiAction<SHX520Device_Config>() {
							@Override
							public SHX520Device_Config request(int apiId) {
								Map<String, Object> map = new HashMap<>();
								map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
								return mNetHelper.invoke(Api.getApi(apiId), map,
										SHX520Device_Config.class, context);
							}

							@Override
							public void response(ReturnValue mReturnValue) {
								if (mReturnValue.isSuccess) {
									config = (SHX520Device_Config) mReturnValue.result;
									// Example: a running target of 6000 leaves only the normal
									// tile enabled, while an unknown target such as 5000 enables
									// all three.
									if (config.getIsPerdometerRunning()) {
										//已发布任务 ,目后只有一个有效按钮
										switch (config.getTargetStepCount()) {
											case 3000:
												isssue_simple_task.setEnabled(true);
												isssue_normal_task.setEnabled(false);
												isssue_hard_task.setEnabled(false);
												break;
											case 6000:
												isssue_simple_task.setEnabled(false);
												isssue_normal_task.setEnabled(true);
												isssue_hard_task.setEnabled(false);
												break;
											case 12000:
												isssue_simple_task.setEnabled(false);
												isssue_normal_task.setEnabled(false);
												isssue_hard_task.setEnabled(true);
												break;
											default: //不知道什么情况,姑且蒙古有效
												isssue_simple_task.setEnabled(true);
												isssue_normal_task.setEnabled(true);
												isssue_hard_task.setEnabled(true);
												break;
										}
									} else {
										// No task is running, so every target can be chosen.
										isssue_simple_task.setEnabled(true);
										isssue_normal_task.setEnabled(true);
										isssue_hard_task.setEnabled(true);
									}
								}
							}
						}, null);
			}
		};
		// First poll after 100 ms, then every 1000 ms at a fixed rate.
		mTimer.scheduleAtFixedRate(mTimerTask, 100, 1000);
	}

	EditText editText;
	private PopupWindow mSetRewardsWindow;
	private void showSetRewardsWindow(View parent){
		// This map is captured by the confirm listener when the popup is first built; later shows
		// reuse that listener and map.
		Map<String, Object> map = new HashMap<>();
		map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
		map.put("Value", steps);

		// The popup and its listeners are built once and reused on later clicks.
		if (mSetRewardsWindow == null){

			View v = layoutInflater.inflate(R.layout.popwindow_parent_phone, null);
			editText = (EditText) v.findViewById(R.id.editText_name);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			TextView textView = (TextView) v.findViewById(R.id.textView_phone);
			textView.setText(R.string.task_reward);
			// Sized at two thirds of screen width and two fifths of screen height; for example, a
			// 720x1280 screen gives 480x512.
			mSetRewardsWindow = new PopupWindow(v, context.getScreenPxWidth() * 2 / 3,
					context.getScreenPxHeight() * 2 / 5);
			// Focusable so the reward field can take keyboard input.
			mSetRewardsWindow.setFocusable(true);
			mSetRewardsWindow.setOutsideTouchable(false);
			Button button_cancel = (Button) v.findViewById(R.id.button_cancel);
			Button button_sure = (Button) v.findViewById(R.id.button_sure);
			button_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 设置奖励
					mApiExcutor.excuteOnNewThread(Api.SHX520ParentChildInteraction, new ApiAction<String>() {

						@Override
						public String request(int apiId) {
							String content = editText.getText().toString();
							// the window is reused, so refresh the values captured when it was first built
							map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
							map.put("Value", steps);
							map.put("reward", content == null ? "" : content);
							return mNetHelper.invoke(Api.getApi(apiId), map, String.class, context);
						}

						@Override
						public boolean isSuccessed(String result) {
							// Success needs both the base check and a server result of exactly
							// "0".
							return super.isSuccessed(result) && "0".equals(result);
						}

						@Override
						public void response(ReturnValue mReturnValue) {
							if (mReturnValue.isSuccess) {
								mSetRewardsWindow.dismiss();
								//成功跳转到进度页面
								PedometterTaskProgressFragment mPedometterTaskProgressFragment = new PedometterTaskProgressFragment();
								Bundle mBoundle = new Bundle();
								// The progress screen gets steps from the clicked tile and config
								// from the last poll, which may still be null.
								mBoundle.putInt("steps", steps);
								mBoundle.putSerializable("config", config);
								mBoundle.putSerializable("ComeFrom", ParentChildrenInteractionFragment.class);
								mPedometterTaskProgressFragment.setArguments(mBoundle);
								FragmentTransaction transaction = context.getSupportFragmentManager()
										.beginTransaction();
								transaction.replace(R.id.layout_fragment_listitem,
										mPedometterTaskProgressFragment);
								transaction.addToBackStack(null);
								transaction.commit();
							}else if("1".equals(mReturnValue.result)) {
								ToastUtil.show(context, R.string.tips_device_no_online);
							} else {
								ToastUtil.show(context, R.string.tips_data_operation_fail);
							}
						}
					}, map);
				}
			});
			button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSetRewardsWindow.dismiss();
				}
			});
		}
		// Shown centred in the window of the clicked tile.
		mSetRewardsWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onResume() {
		// Polling runs only between onResume and onPause.
		startTimer();
		super.onResume();
	}

	@Override
	public void onPause() {
		stopTimer();
		super.onPause();
	}

	@Override
	public void onStop() {
		stopTimer();
		super.onStop();
	}
}
