/*
 * Hosts one feature screen chosen by the integer position extra. The extra indexes the picName
 * array for the title, and in initViews it picks which fragment fills the content container and
 * how the settings button looks. Values 1 to 7 each map to one fragment, and any other value
 * commits an empty transaction. The return button finishes only when this activity is not first in
 * the shared list, exitSystem tears down the listed activities and login state before ending the
 * process, and each new intent sends a notification on to the fragments.
 */
package com.elvilor.s520watch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuApplication;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.fragment.ElectronicfenceFragment;
import com.elvilor.s520watch.fragment.FamilyProtectFragment;
import com.elvilor.s520watch.fragment.MapFragment;
import com.elvilor.s520watch.fragment.MessageCenterFragment;
import com.elvilor.s520watch.fragment.ParentChildrenInteractionFragment;
import com.elvilor.s520watch.fragment.SchoolCheckFragment;
import com.elvilor.s520watch.fragment.TemperatureFragment;

import java.util.List;

public class ListItemActivity extends BaseActivity {
	private TextView textView_name = null;
	private int position = 0;
	private FragmentManager manager = null;
	private FragmentTransaction transaction = null;
	private ImageButton imageButton = null;
	public boolean settingflag = false;
	private ImageButton imageButton_return = null;//返回按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_content);
		// Defaults to 0 when absent, and the value must be a valid index into picName, or the
		// title lookup below throws.
		position = getIntent().getIntExtra("position", 0);
		textView_name = (TextView) findViewById(R.id.textView_title);
		imageButton = (ImageButton) findViewById(R.id.imageButton_setting);
		textView_name.setText(getResources().getStringArray(R.array.picName)[position]);
		
		imageButton_return = (ImageButton) findViewById(R.id.imageButton_return);
		imageButton_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnBefore();
			}
		});
		manager = getSupportFragmentManager();
	
			
		initViews();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.school_check, menu);
		return true;
	}

	@Override
	protected void initViews() {
		// A fresh transaction is begun on each call, so initViews must run after manager is
		// assigned in onCreate.
		transaction = manager.beginTransaction();
		switch (position) {
		case 1:
			SchoolCheckFragment schoolCheckFragment = new SchoolCheckFragment();
			transaction.replace(R.id.layout_fragment_listitem, schoolCheckFragment);
			break;
		case 2:
			ElectronicfenceFragment electronicfenceFragment = new ElectronicfenceFragment();
			transaction.replace(R.id.layout_fragment_listitem, electronicfenceFragment);
			// Only position 2 changes the settings icon, positions 3 and 5 hide the button, and
			// the other cases keep the layout's default.
			imageButton.setImageResource(R.drawable.add_wl);
			break;
		case 3:
			FamilyProtectFragment familyProtectFragment = new FamilyProtectFragment();
			transaction.replace(R.id.layout_fragment_listitem, familyProtectFragment);
			imageButton.setVisibility(View.GONE);
			break;
		case 4:
			// The map fragment receives model 3 in its arguments; the other fragments get no
			// arguments.
			Bundle parms = new Bundle();
			parms.putInt("model", 3);
			MapFragment mMapFragment = new MapFragment();
			mMapFragment.setArguments(parms);
			transaction.replace(R.id.layout_fragment_listitem, mMapFragment);
			break;
		case 5:
			TemperatureFragment temperatureFragment = new TemperatureFragment();
			transaction.replace(R.id.layout_fragment_listitem, temperatureFragment);
			imageButton.setVisibility(View.GONE);
			break;
		case 6:
			ParentChildrenInteractionFragment mParentChildrenInteractionFragment = new ParentChildrenInteractionFragment();

			transaction.replace(R.id.layout_fragment_listitem, mParentChildrenInteractionFragment);
			break;
		case 7:
			MessageCenterFragment mMessageCenterFragment = new MessageCenterFragment();

			transaction.replace(R.id.layout_fragment_listitem, mMessageCenterFragment);
			break;
		default:
			break;
		}
		transaction.commit();

	}

	@Override
	protected void registerListeners() {

	}

	@Override
	protected void exitSystem() {
		// 清空缓存数据
		ManbuApplication.chache.clear();

		while (ManbuApplication.activityList.size() > 1 && ManbuApplication.activityList.contains(this)) {
			// Chooses index 1 when context heads the list and index 0 otherwise, and each pass
			// finishes and removes one other entry. For example, [context, A, B] loses A and then
			// B, and the loop stops at one entry.
			Activity activity = ManbuApplication.activityList.get(ManbuApplication.activityList.get(0) == context ? 1 : 0);
			if (null != activity && false == activity.equals(context)) {
				activity.finish();
			}
			ManbuApplication.activityList.remove(activity);
		}

		ManbuConfig.putInConfig(context, "hasLogined", "False");
		ManbuApplication.activityList.remove(context);
		
		//清除cookies
        ManbuConfig.putInConfig(context, "cookies", null);
        
		context.finish();

		context = null;

		// Terminates the process, so the clean-up of the cache, the list and the config above has
		// to happen first.
		System.exit(0);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 点击返回按钮后执行的动作
	 */
	protected void returnBefore() {
		// 获取该activity在栈中的位置
		int positionInListStack = ManbuApplication.activityList.indexOf(this);
		// An index of 0, or -1 for an unlisted activity, leaves the screen open.
		if (0 < positionInListStack) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) { 
        super.onNewIntent(intent);
        // This notification goes out on every new intent, with a null payload, before any extra is
        // read.
        notifyToFragment(MessageCenterFragment.NOTIFICATION_RECEIVE_NEW_POPMESSAGE,null);
        // Casting the extra to Class throws ClassCastException if it holds another Serializable
        // type.
        Class claz=(Class) intent.getSerializableExtra("TargetFragment");
       
        List<Bundle> messages=(List<Bundle>) intent.getSerializableExtra("RealTimeUpdatePopMessages");
    }

}
