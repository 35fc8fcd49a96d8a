/*
 * Keeps the publisher ID from the host's manifest meta-data in a static field, along with the
 * attached session and a few lookups used when ad links are opened. loadPublisherId refreshes
 * publisherId and returns it. Code that reads publisherId directly sees whatever the last load or
 * direct assignment left there.
 */
package com.android.pub.dream;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class AppConnect {
	/** 宿主应用在 manifest 的 meta-data 中声明发布者ID所用的名字 */
	public static final String PUBLISHER_ID_KEY = "DREAM_PID";

	public static String publisherId;

	private static ConnectSession session;

	public String loadPublisherId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// When the manifest has no meta-data block, the earlier value of publisherId is kept
			// and returned.
			if (info.metaData != null) {
				publisherId = info.metaData.getString(PUBLISHER_ID_KEY);
			}
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.e("AppConnect", "no package info", e);
		}
		return publisherId;
	}

	public static void attachSession(Context context, ConnectSession connect) {
		session = connect;
	}

	public static Map loadStrings(Context context) {
		Map<String, String> strings = new HashMap<String, String>();
		strings.put("prepare_to_download", "正在准备下载...");
		return strings;
	}

	public static Class getOffersActivity(Context context) {
		return OffersActivity.class;
	}
}
