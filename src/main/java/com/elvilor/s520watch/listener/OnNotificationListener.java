/*
 * Contract for coded messages between an activity and its fragments: fragments notify up, the
 * activity notifies down, binds callbacks per code and hears of detachment.
 */
package com.elvilor.s520watch.listener;

import com.elvilor.s520watch.fragment.BaseFragment;

import java.util.Map;

/**
 * Messages between a BaseActivity and its fragments, keyed by a notification code.
 */
public interface OnNotificationListener {

	boolean notifyToActivity(int code, Map<String, Object> message);

	void notifyToFragment(int code, Map<String, Object> message);

	void configNotification(int code, BaseFragment fragment, BaseFragment.ActionCallBack action);

	void onFragmentDetach(BaseFragment fragment);
}
