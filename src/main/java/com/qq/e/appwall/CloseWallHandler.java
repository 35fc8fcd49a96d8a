/*
 * Finishes the stored wall activity when the page asks to close. setActivity points the handler at
 * a different activity instance.
 */
package com.qq.e.appwall;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 页面要求关闭应用墙
 */
public final class CloseWallHandler implements UrlHandler {
	private Activity activity;

	public CloseWallHandler(Activity activity) {
		this.activity = activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleUrl(Uri paramUri, Context paramContext, WebView webView) {
		// The URI, context and WebView are ignored; only the stored activity is used.
		activity.finish();
	}
}
