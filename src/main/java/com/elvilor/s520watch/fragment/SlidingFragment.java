package com.elvilor.s520watch.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.activity.BaseActivity;
import com.elvilor.s520watch.activity.DeviceActivity;
import com.elvilor.s520watch.config.ManbuConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The left menu of MainActivity: the feature pages (R.array.picName order), the pedometer, the
 * device settings, logout and exit.
 */
public class SlidingFragment extends BaseFragment {

	/** The pages of the list, in the order of the titles. */
	private static final Class<?>[] PAGES = { MapFragment.class, SchoolCheckFragment.class,
			ElectronicfenceFragment.class, FamilyProtectFragment.class, HistoryRouteFragment.class,
			TemperatureFragment.class, ParentChildrenInteractionFragment.class, MessageCenterFragment.class,
			PedometerFragment.class };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initPreviousPage();
		rootView = inflater.inflate(R.layout.fragment_sliding, container, false);
		List<String> titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.picName)).subList(0, 8));
		titles.add(getString(R.string.sliding_pedometer));
		titles.add(getString(R.string.sliding_device));
		ListView list = (ListView) rootView.findViewById(R.id.sliding_list);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < PAGES.length) {
					openPage(position);
				} else {
					context.startNewActivityPageToggle(new Intent(context, DeviceActivity.class));
				}
			}
		});
		Button menu_logout = (Button) rootView.findViewById(R.id.menu_logout);
		menu_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManbuConfig.Logout(context, null);
			}
		});
		Button menu_exit = (Button) rootView.findViewById(R.id.menu_exit);
		menu_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// exitSystem is protected in BaseActivity
					Method exit = BaseActivity.class.getDeclaredMethod("exitSystem");
					exit.setAccessible(true);
					exit.invoke(context);
				} catch (Exception e) {
					Log.e(TAG, e);
				}
			}
		});
		return rootView;
	}

	/** Shows the page in the content and closes the menu; the page returns to the menu. */
	private void openPage(int position) {
		BaseFragment page;
		try {
			page = (BaseFragment) PAGES[position].newInstance();
		} catch (Exception e) {
			Log.e(TAG, e);
			return;
		}
		page.setPreviousPage(SlidingFragment.class);
		// also for pages that never read their arguments (the pedometer)
		page.ComeFrom = SlidingFragment.class;
		context.getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment_listitem, page).commit();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("content", page);
		mOnNotificationListener.notifyToActivity(NOTIFICATION_RETURN_CONTENT, map);
	}
}
