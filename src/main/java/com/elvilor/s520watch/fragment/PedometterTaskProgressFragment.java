/*
 * Shows a pedometer task's target step count and a round progress bar of finished steps. The
 * values come first from the "config" argument and are then refreshed by polling the device config
 * every three seconds while the fragment is resumed. onResume starts the timer, and onPause or
 * onStop cancels it. Each poll makes its request on the timer's thread and hands any non-null
 * result to the UI thread, which updates the counters, warns when the task looks changed, and
 * opens a completion page once the target is reached. The delete button cancels the interaction on
 * the server and returns to a fresh ParentChildrenInteractionFragment.
 */
package com.elvilor.s520watch.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Device_Config;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.RoundProgressBar;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PedometterTaskProgressFragment extends BaseFragment{
	
	private SHX520Device_Config config;
	private int steps;
	private int curFinishedSteps;
	/**
	 * These are the previous poll's finished and target counts, seeded from the arguments; each
	 * poll compares its new values with them to decide whether the task is still the same one.
	 */
	private int lastFinishedSteps;
	private int lastTargetSteps;
	private Timer mTimer;
    private TimerTask mTimerTask;
    private boolean isFinished=false;
    
    TextView tv_task_step;		//任务步数
    RoundProgressBar pb_task_progress;		//任务进度
    
    private ImageButton cancel;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initPreviousPage();
		// The view and its two widgets are inflated and looked up only once and then reused, while
		// the argument values below are reread on every call.
		if (rootView==null) {
			rootView=inflater.inflate(R.layout.fragment_pedometter_task_progress, null);
			
			tv_task_step=(TextView) rootView.findViewById(R.id.tv_task_step);
			pb_task_progress=(RoundProgressBar) rootView.findViewById(R.id.pb_task_progress);
		}
		config = (SHX520Device_Config) getArguments().getSerializable("config");
		// Without a config the counters keep their current values, which start at zero, so the
		// first poll sees a zero last target and reports a changed task.
		if (config!=null) {
			lastFinishedSteps=config.getFinishStepCount();
			curFinishedSteps=lastFinishedSteps;
			steps=config.getTargetStepCount();
			lastTargetSteps=steps;
			initValue();
		}
		tv_task_step.setText(String.valueOf(steps));
		return rootView;
	}
	
	private void initValue(){
		if (steps!=0) {
			// The percentage uses integer division: 2500 of 8000 steps gives 250000/8000 = 31. A
			// zero target shows 0 instead of dividing by zero.
			pb_task_progress.setProgress(curFinishedSteps*100/steps);
		}else {
			pb_task_progress.setProgress(0);
		}
	}

	@Override
	public void initNavBar(View v) {
		// Checking cancel means the button gets its image and listener only once per fragment
		// instance.
		if (cancel==null) {
			cancel = (ImageButton) v.findViewById(R.id.imageButton_setting);
			cancel.setVisibility(View.VISIBLE);
			cancel.setImageResource(R.drawable.btn_delete);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mApiExcutor.excuteOnNewThread(Api.SHX520CancelParentChildInteraction, new ApiAction<String>() {
					
					@Override
					public String request(int apiId) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
						return mNetHelper.invoke(Api.getApi(apiId), map, String.class,context);
					}
					@Override
					public void response(ReturnValue returnValue) {
						ToastUtil.show(context, returnValue.result.toString());
						// The existing ParentChildrenInteractionFragment is looked up only to copy
						// its previous page onto a new instance, which then replaces this page.
						if (returnValue.isSuccess) {
							FragmentTransaction transaction = context.getSupportFragmentManager()
									.beginTransaction();
							ParentChildrenInteractionFragment f = (ParentChildrenInteractionFragment) context
									.getFragment(context.getSupportFragmentManager(),ParentChildrenInteractionFragment.class);
			                ParentChildrenInteractionFragment fragment = new ParentChildrenInteractionFragment();
			                fragment.setPreviousPage(f.getPreviousPage());
			                transaction.setCustomAnimations(android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
			                transaction.replace(R.id.layout_fragment_listitem, fragment);
			                transaction.commit();
						}
					}

				}, null);
				}
			});
		}
	}
	
	@Override
	public void onResume() {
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
	
	/**
	 * Nulling both fields makes the second call, from onStop after onPause, do nothing.
	 */
	private void stopTimer(){
		if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
	}
	
	private void startTimer(){
		// A fresh Timer is built on each resume because a cancelled Timer cannot schedule again.
		mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
            	mApiExcutor.excuteOnCurrentThread(Api.GetSHX520_Config, new ApiAction<SHX520Device_Config>() {

					@Override
					public SHX520Device_Config request(int apiId) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Serialnumber", ManbuConfig.getCurDeviceSerialnumber());
					    config = mNetHelper.invoke(Api.getApi(apiId), map, SHX520Device_Config.class,context);
					    if (config!=null) {
					    	// the runnable keeps this poll's config, which a later null poll can't clear
					    	final SHX520Device_Config polled = config;
					    	context.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									steps=polled.getTargetStepCount();
					            	curFinishedSteps=polled.getFinishStepCount();
					            	initValue();
					            	
					            	// For example, a last poll of 8000 target and 2500 done
					            	// followed by 8000 and 3000 is the same task. A changed
					            	// target, a count that drops, or a zero last target counts as
					            	// a new task.
					            	boolean sameTask = lastTargetSteps!=0&&lastTargetSteps==steps&&curFinishedSteps>=lastFinishedSteps;
									//若用户更换任务要给出提示
									if (!sameTask) {
										tv_task_step.setText(String.valueOf(steps));
										Toast.makeText(context, R.string.tips_task_changed, Toast.LENGTH_LONG).show();
									}
									lastTargetSteps=steps;
									lastFinishedSteps=curFinishedSteps;
									// A count that reaches or passes the target between two polls
									// triggers it; a zero target never does.
									if (steps!=0&&curFinishedSteps>=steps) {
										isFinished = true;
										// Replacing this page pauses it, and onPause stops the
										// timer; the reward from this poll goes to the completion
										// page in the bundle.
										PedometerTaskCompleteFragment mPedometerTaskCompleteFragment = new PedometerTaskCompleteFragment();
					                	FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
										Bundle bundle = new Bundle();
										bundle.putSerializable("ComeFrom", SlidingFragment.class);
										bundle.putCharSequence("reward", polled.getReward());
										mPedometerTaskCompleteFragment.setArguments(bundle);
										transaction.replace(R.id.layout_fragment_listitem, mPedometerTaskCompleteFragment);
										transaction.addToBackStack(null);
										transaction.commit();
									}
								}
							});
					    }
					    return config;
					}
				}, null);
            }
        };
        // The first poll runs after 100 ms, then every 3000 ms at a fixed rate.
        mTimer.scheduleAtFixedRate(mTimerTask,100, 3000);
	}

}
