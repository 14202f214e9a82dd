/*
 * Splash screen shown for four seconds before moving on. GuideActivity opens when the
 * isFirstRunApplication flag in config is missing or false, and LoginActivity opens when it is
 * true. Pressing back cancels the pending jump.
 */
package com.elvilor.s520watch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;

public class RunLoadingActivity extends BaseActivity {
	
	private final int SPLASH_DISPLAY_LENGTH = 4000; // 延迟四秒
	
	private Boolean isFirstRunApplication = false;

	private View rootView;
	
    private View runloading_bg;
    
	private Handler mHandler = new Handler();
	
	/**
	 * Finishes itself after starting the next screen, so back does not return to the splash.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			Intent mainIntent = new Intent(RunLoadingActivity.this,
					(isFirstRunApplication == null || !isFirstRunApplication) ? GuideActivity.class : LoginActivity.class);
			RunLoadingActivity.this.startActivity(mainIntent);
			RunLoadingActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes at once, without posting the timer, when the first activity recorded in
		// ManbuApplication.activityList is not this splash.
		if (ManbuApplication.activityList.get(0) != null && !(ManbuApplication.activityList.get(0) instanceof RunLoadingActivity)) {
			finish();
			return;
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_runloading);

		isFirstRunApplication = ManbuConfig.getFromConfig(context, "isFirstRunApplication", Boolean.class);

        mHandler.postDelayed(mRunnable,SPLASH_DISPLAY_LENGTH);
	}



	@Override
	public void onBackPressed() {
		// Removing the callback stops the delayed runnable from opening the next screen after the
		// user has left.
		mHandler.removeCallbacks(mRunnable);
		finish();
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void registerListeners() {

	}

}
