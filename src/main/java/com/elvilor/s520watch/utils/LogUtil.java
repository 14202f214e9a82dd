/*
 * Thin wrapper over android.util.Log whose tag is the owner's simple class name and whose messages
 * carry a caller tag as prefix.
 */
package com.elvilor.s520watch.utils;

import android.util.Log;

/**
 * Hands out loggers that write to android.util.Log under the owner's class name.
 */
public class LogUtil {

	public static AndroidLogger getLogger(Object owner) {
		return new AndroidLogger(owner.getClass().getSimpleName());
	}

	public static class AndroidLogger {

		private final String name;

		public AndroidLogger(String name) {
			this.name = name;
		}

		public void d(String tag, Object msg) {
			// The caller's tag becomes a prefix: d("load", 3) logs "load: 3" under the class name.
			Log.d(name, tag + ": " + msg);
		}

		public void i(String tag, String msg) {
			Log.i(name, tag + ": " + msg);
		}

		public void w(String tag, String msg) {
			Log.w(name, tag + ": " + msg);
		}

		public void e(String tag, String msg) {
			Log.e(name, tag + ": " + msg);
		}

		public void e(String tag, Throwable t) {
			// The throwable's stack trace is logged with the tag as the message.
			Log.e(name, tag, t);
		}

		public void info(String msg) {
			Log.i(name, msg);
		}

		public void error(String msg) {
			Log.e(name, msg);
		}
	}
}
