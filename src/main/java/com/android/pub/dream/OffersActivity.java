/*
 * Shows the URL passed in the intent's URL extra in a full-screen WebView with JavaScript enabled.
 */
package com.android.pub.dream;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 显示广告链接(Intent 的 URL)的页面
 */
public class OffersActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
