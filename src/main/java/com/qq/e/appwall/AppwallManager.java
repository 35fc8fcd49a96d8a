/*
 * Constructing a manager creates the shared wall WebView, and show starts the wall activity. Each
 * new manager replaces the static WebView that getWebView returns.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.Intent;

public class AppwallManager {
	private static AppwallWebView webView;

	private final Context context;

	public AppwallManager(Context context, String key) {
		this.context = context;
		webView = new AppwallWebView(context, new AdConfig(context), key);
	}

	public static AppwallWebView getWebView() {
		return webView;
	}

	public void show() {
		Intent intent = new Intent(context, AppwallActivity.class);
		// NEW_TASK is required when the context is not an activity, such as the application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
