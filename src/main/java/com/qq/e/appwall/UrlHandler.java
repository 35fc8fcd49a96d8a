/*
 * Callback that the Router invokes for one bridge path, passing the parsed URI, the WebView's
 * context and the WebView.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 处理一个交互地址(javascript bridge)
 */
public interface UrlHandler {
	void handleUrl(Uri paramUri, Context paramContext, WebView webView);
}
