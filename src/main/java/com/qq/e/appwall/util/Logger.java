/*
 * Forwards wall log messages to AppLog; debug passes a null message on as the text null.
 */
package com.qq.e.appwall.util;

import com.android.pub.dream.AppLog;

/**
 * 应用墙的日志, 交给 AppLog
 */
public final class Logger {
	private static final String TAG = "appwall";

	public static void debug(String tag, String msg) {
		AppLog.d(tag, String.valueOf(msg));
	}

	public static void info(String msg) {
		AppLog.i(TAG, msg);
	}
}
