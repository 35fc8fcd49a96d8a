/*
 * Routes gdtbridge URLs loaded in a WebView to handlers keyed by path; every other URL loads
 * normally.
 */
package com.qq.e.appwall;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 把交互地址(javascript bridge)按路径分给各个处理器, 其余地址照常加载
 */
public class Router extends WebViewClient {
	protected static final String BRIDGE_SCHEME = "gdtbridge";

	final Map<String, UrlHandler> handlers = new HashMap<String, UrlHandler>();

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (!BRIDGE_SCHEME.equals(uri.getScheme())) {
			return false;
		}
		UrlHandler handler = handlers.get(uri.getPath());
		if (handler != null) {
			handler.handleUrl(uri, view.getContext(), view);
		}
		// Bridge URLs with no registered path are still consumed, so the WebView does not navigate
		// to them.
		return true;
	}
}
