/*
 * Holds the host views, handler and callback that the ad page's script bridge can use. The
 * one-argument constructor sets only the context and leaves the other fields null.
 */
package com.android.pub.dream;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 广告页面的 JavaScript 接口("SDKUtils")
 */
public class SDKUtils {
	private final Context context;
	private Handler handler;
	private RelativeLayout container;
	private LinearLayout layout;
	private AdCallback callback;

	public SDKUtils(Context context) {
		this.context = context;
	}

	public SDKUtils(Context context, Handler handler, RelativeLayout container,
			LinearLayout layout, AdCallback callback) {
		this.context = context;
		this.handler = handler;
		this.container = container;
		this.layout = layout;
		this.callback = callback;
	}

	/**
	 * 广告宽度: 屏幕宽度(像素)
	 */
	public int initAdWidth() {
		// The width is in physical pixels, not dp, so a 1080-pixel-wide screen gives 1080.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
