/*
 * Configures the wall WebView: it enables script and registers the appinfo and click handlers on
 * its Router. loadWall builds the page URL from the key and the configured script version. jsReady
 * and router are package-visible so that other wall classes can read and change them.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 应用墙页面, 所有墙共用一个
 */
public class AppwallWebView extends WebView {
	private static final String WALL_URL = "http://cdn.example/sdk/1.2/appwall.html";

	boolean jsReady = false;

	final Router router = new Router();

	private final String key;

	private final AdConfig config;

	public AppwallWebView(Context context, AdConfig config, String key) {
		super(context);
		this.key = key;
		this.config = config;
		getSettings().setJavaScriptEnabled(true);
		router.handlers.put("/appinfo", new AppInfoHandler());
		// noDetectDownload is read once here, so a config change only reaches WebViews created
		// afterwards.
		router.handlers.put("/click",
				new ClickHandler(config.getNoDetectDownload()));
		setWebViewClient(router);
	}

	protected void loadWall() {
		// With key KEY and jsver 7, the query becomes ?key=KEY&jsver=7.
		loadUrl(Uri.parse(WALL_URL).buildUpon()
				.appendQueryParameter("key", key)
				.appendQueryParameter("jsver", config.getJsVersion())
				.build().toString());
	}
}
