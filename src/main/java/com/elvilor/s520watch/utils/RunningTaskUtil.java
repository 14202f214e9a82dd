/*
 * Small helpers over system services. One finds the top activity from the application's own
 * activity list. Others schedule and cancel a repeating broadcast through AlarmManager. The last
 * asks ActivityManager whether a service class is running.
 */
package com.elvilor.s520watch.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elvilor.s520watch.config.ManbuApplication;

import java.util.List;

/**
 * The activity in front, repeating broadcast alarms and running services.
 */
public class RunningTaskUtil {

	/** The newest live activity of ManbuApplication.activityList, or null. */
	public static Activity getCurrentRunningActivity() {
		List<Activity> list = ManbuApplication.activityList;
		// Scans from the newest end and skips finishing activities.
		for (int i = list.size() - 1; i >= 0; i--) {
			Activity a = list.get(i);
			if (a != null && !a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	public static String getCurrentRunningActivityName(Context context) {
		Activity a = getCurrentRunningActivity();
		return a == null ? null : a.getClass().getName();
	}

	/** Sends the broadcast every intervalMs, starting now. */
	public static void runTimerAlarmTask(Context context, Intent broadcast, long intervalMs) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first broadcast fires at once; ELAPSED_REALTIME_WAKEUP wakes the device for each
		// one.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalMs,
				PendingIntent.getBroadcast(context, 0, broadcast, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void cancelTimerAlarmTask(Context context, Intent broadcast) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancels by an equal PendingIntent, so the intent must match the scheduled one in action,
		// data and component; extras do not count.
		am.cancel(PendingIntent.getBroadcast(context, 0, broadcast, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static boolean isServiceRun(Context context, Class<?> service) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match is on the full class name.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
