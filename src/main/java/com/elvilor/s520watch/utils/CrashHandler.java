/*
 * init installs this as the default uncaught-exception handler. A lost session is ended by logging
 * out on the main thread. Any other crash sends the device model, Android release, thread name and
 * stack trace to the server, then passes the exception to the handler it replaced.
 */
package com.elvilor.s520watch.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvilor.s520watch.config.ManbuConfig;

/**
 * Reports uncaught exceptions to the server; a lost session (OperateTimeOutException) logs out
 * instead.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		// The previous handler is kept so other crashes still reach it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (ex instanceof OperateTimeOutException) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ManbuConfig.Logout(context, null);
				}
			});
			// Returning here never calls the previous handler, so this exception goes no further.
			return;
		}
		final String info = Build.MODEL + " Android " + Build.VERSION.RELEASE + " [" + thread.getName() + "]\n"
				+ Log.getStackTraceString(ex);
		Thread report = new Thread() {
			@Override
			public void run() {
				NetHelper.getInstance().invoke("SaveAndroidExceptionInfo", "info", info, String.class, context);
			}
		};
		report.start();
		try {
			// Waits at most 5 s for the report before handing on the exception.
			report.join(5000);
		} catch (InterruptedException e) {
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
