/*
 * Loads the ad on the AdView's handler. While autoRefresh is on and the view reports enabled, it
 * reposts the same runnable to reload the base URL every 30 seconds.
 */
package unnamed;

import android.webkit.WebView;

import com.android.pub.dream.AdView;

/**
 * 在 AdView 的 Handler 上加载广告; autoRefresh 开着且 AdView 可用时定时重新加载
 */
public class AdLoadThread extends Thread {
	public static final long REFRESH_INTERVAL = 30000L;

	private final AdView view;
	private final WebView webView;

	public AdLoadThread(AdView view, WebView webView) {
		this.view = view;
		this.webView = webView;
	}

	@Override
	public void run() {
		// The thread only posts the runnable and then ends; the load itself runs on the handler's
		// thread.
		AdView.getHandler(view).post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(AdView.getBaseUrl(view));
				// Both conditions are checked on each tick, so turning either off stops the next
				// reload.
				if (view.autoRefresh && AdView.isEnabled(view)) {
					AdView.getHandler(view).postDelayed(this, REFRESH_INTERVAL);
				}
			}
		});
	}
}
