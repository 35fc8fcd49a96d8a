/*
 * Static entry point of the app wall. init creates the AppwallManager and stores the context, and
 * showAppwall hands off to it. The notify methods send package status codes to the page's
 * GAppWall.appStatusNotify. The callers use 1 for downloaded, 3 for download failed, 4 for an
 * unreadable file found on disk and 5 for installed. Nothing is sent before init.
 */
package com.qq.e.appwall;

import android.content.Context;

import com.qq.e.appwall.util.Logger;

public class GdtAppwall {

	private static AppwallManager appwallManager;

	private static Context appContext;

	protected static void notifyDownloaded(String pkgName) {
		Logger.debug("downloadFail:", "GAppWall.appStatusNotify({'" + pkgName
				+ "':1});");
		// For "com.a.b" this runs GAppWall.appStatusNotify({'com.a.b':1});
		evaluateJs("GAppWall.appStatusNotify({'" + pkgName + "':1});");
	}

	protected static void notifyDownloadFailed(String pkgName) {
		Logger.debug("downloadFail:", "GAppWall.appStatusNotify({'" + pkgName
				+ "':3});");
		evaluateJs("GAppWall.appStatusNotify({'" + pkgName + "':3});");
	}

	protected static void notifyFailed(String pkgName) {
		Logger.debug("downloadFail:", "GAppWall.appStatusNotify({'" + pkgName
				+ "':4});");
		evaluateJs("GAppWall.appStatusNotify({'" + pkgName + "':4});");
	}

	protected static void notifyInstalled(String pkgName) {
		Logger.debug("downloadFail:", "GAppWall.appStatusNotify({'" + pkgName
				+ "':5});");
		evaluateJs("GAppWall.appStatusNotify({'" + pkgName + "':5});");
	}

	/**
	 * 调用Js
	 */
	private static void evaluateJs(String js) {
		if (appwallManager != null) {
			// The WebView comes from AppwallManager's static accessor; the manager field only
			// serves as the check that init has run.
			AppwallWebView webView = AppwallManager.getWebView();// 唯一复用
			if (webView != null) {
				webView.loadUrl("javascript:" + js);
			}
		}
	}

	public static void init(Context context, String privateKey) {
		init(context, privateKey, false);
	}

	public static void init(Context context, String privateKey,
			boolean isDebugable) {
		// Calling init again replaces the manager and the stored context.
		appwallManager = new AppwallManager(context, privateKey);
		appContext = context;
	}

	/**
	 * 显示应用先锋
	 */
	public static void showAppwall() {
		if (appwallManager != null) {
			appwallManager.show();
		}
	}
}
