/*
 * Loads the app wall settings from the private "adconfig" preferences, with a built-in config URL
 * as the fallback, and starts an AppWallConfigTask on that URL as soon as it is built. The getters
 * return the strings read at construction. isEnabled is true only when the stored show-to-user
 * value is exactly "1". getContext and getKeys are static accessors for the task side.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.AppWallConfigTask;

public final class AdConfig {
	public static final String PREFS_NAME = "adconfig";
	private String confUrl;
	private String jsVersion;
	private String noDetectDownload;
	private String adShowToUser;
	private Context context;
	private String enabledFlag;

	private static final String CONF_KEY = "confurl";
	private static final String JS_VERSION_KEY = "jsver";
	private static final String noDetect_KEY = "noDetectDownload";
	private static final String ADSHOWTOUSER = "adshowtouser";

	private static final String MATCH_PKG = "matchpkg";
	/**
	 * Keys are in the order conf URL, JS version, no-detect flag, show-to-user flag, matchpkg;
	 * getKeys returns this array itself.
	 */
	private static final String[] CONFIG_KEYS = { CONF_KEY, JS_VERSION_KEY,
			noDetect_KEY, ADSHOWTOUSER, MATCH_PKG };

	protected AdConfig(Context context) {
		confUrl = "http://cdn.example/sdk/1.2/version.js";

		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// A stored URL replaces the built-in one; the built-in URL is used only when the key is
		// absent.
		confUrl = sharedPref.getString(CONF_KEY, confUrl);
		jsVersion = sharedPref.getString(JS_VERSION_KEY, "");
		noDetectDownload = sharedPref.getString(noDetect_KEY, "");
		adShowToUser = sharedPref.getString(ADSHOWTOUSER, "");
		// enabledFlag copies the value read at construction, and isEnabled tests that copy.
		enabledFlag = adShowToUser;
		this.context = context;
		// context is assigned just above, so the task already sees it through getContext when it
		// starts.
		new AppWallConfigTask(this).execute(new String[] { confUrl });
	}

	protected final boolean isEnabled() {
		// A null value, or any value other than exactly "1" (such as "", "0" or " 1"), yields
		// false.
		return enabledFlag != null ? enabledFlag.equals("1") : false;
	}

	protected final String getJsVersion() {

		return jsVersion;
	}

	protected final String getNoDetectDownload() {
		return noDetectDownload;
	}

	protected final String getAdShowToUser() {
		return adShowToUser;
	}

	public static Context getContext(AdConfig config) {
		return config.context;
	}

	public static String[] getKeys() {

		return CONFIG_KEYS;
	}
}
