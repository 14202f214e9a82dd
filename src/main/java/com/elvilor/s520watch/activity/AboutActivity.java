/*
 * Shows an about screen whose title comes from a string resource, whose settings button is hidden,
 * and whose version line reads the installed package's version name. The return button finishes
 * the screen unless it is first in the shared activity list. The exit path logs out, finishes the
 * other listed activities and ends the process.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;

public class AboutActivity extends BaseActivity{
	private TextView textView = null;
	private ImageButton imageButton = null;
	private ImageButton imageButton_return = null;
	private TextView textView_current;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		
		textView = (TextView)findViewById(R.id.textView_title);
		textView.setText(getResources().getString(R.string.about_function));
		imageButton = (ImageButton)findViewById(R.id.imageButton_setting);
		imageButton.setVisibility(View.GONE);
		imageButton_return = (ImageButton)findViewById(R.id.imageButton_return);
		textView_current = (TextView)findViewById(R.id.curent_vision);
		PackageManager pm = context.getPackageManager();//context为当前Activity上下文
		PackageInfo pi;
		try {
			// The version is read from this app's own package; if the lookup throws, the stack
			// trace is printed and the version text keeps its layout value.
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// A missing version name is shown as the word null after the label and colon.
			String versionName = pi.versionName==null?"null":pi.versionName;
			 
		    String versionCode = pi.versionCode+"";
		    textView_current.setText(getResources().getString(R.string.current_version)+":"+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    

		
		imageButton_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnBefore();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void registerListeners() {
		
	}
	
	@Override
	protected void exitSystem(){
		//清空缓存
		ManbuApplication.chache.clear();
		// Finishes and drops the oldest listed entry other than this activity repeatedly until only
		// one entry is left, stopping early once this activity is no longer in the list.
		while(ManbuApplication.activityList.size()>1 && ManbuApplication.activityList.contains(this)){
			Activity activity = ManbuApplication.activityList.get(ManbuApplication.activityList.get(0) == context ? 1 : 0);
			if(activity != null && !activity.equals(context)){
				activity.finish();
			}
			ManbuApplication.activityList.remove(activity);
		}
		// The login flag is set to "False" and cookies are cleared through ManbuConfig only after
		// the other activities are finished.
		ManbuConfig.putInConfig(context, "hasLogined", "False");
		ManbuApplication.activityList.remove(context);
		ManbuConfig.putInConfig(context, "cookies",null);
		 context.finish();
		 // context is nulled just before System.exit(0) ends the process, so nothing may use it
		 // after this point.
		 context = null;
	     System.exit(0); 
	}
	
	/**
	 * Back always finishes, unlike the return button, whose effect depends on the list position.
	 */
	@Override
    public void onBackPressed(){
		finish();
    }
	
	/**
	 * Index 0 (first entry) or -1 (not listed) leaves the screen open; only a later position
	 * finishes it.
	 */
	protected void returnBefore(){
		//保留最初的MainActivity
		int index = ManbuApplication.activityList.indexOf(this);
		if(index>0){
			finish();
			return;
		}
	}
	
}
