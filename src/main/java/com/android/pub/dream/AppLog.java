/*
 * Thin wrapper over android.util.Log that drops every message while one static switch is off. The
 * switch starts on, and enableLogging flips it for all callers at once.
 */
package com.android.pub.dream;

import android.util.Log;

public class AppLog {
	private static boolean showLog = true;

	public static void d(String tag, String msg) {
		if (showLog)
			Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (showLog)
			Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (showLog)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (showLog)
			Log.w(tag, msg);
	}

	public static void w(String tag, String msg,
			Throwable tr) {
		if (showLog)
			Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (showLog)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg,
			Throwable tr) {
		if (showLog)
			Log.e(tag, msg, tr);
	}

	public static void enableLogging(boolean enabled) {
		showLog = enabled;
	}
}
