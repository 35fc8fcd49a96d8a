/*
 * Passes every link the ad page tries to open to AdView.openUrl. When a page finishes loading, it
 * expands the container to wrap its content and marks the ad as displayed.
 */
package unnamed;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.pub.dream.AdView;

/**
 * 广告页面的链接交给 AdView; 页面加载完后显示广告
 */
public class AdWebViewClient extends WebViewClient {
	private final AdView view;

	public AdWebViewClient(AdView view, byte type) {
		this.view = view;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		AdView.openUrl(view, url);
		// Returning true keeps the ad WebView itself from navigating away.
		return true;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		RelativeLayout container = AdView.getContainer(view);
		ViewGroup.LayoutParams params = container.getLayoutParams();
		// The container starts at height 0, so the ad stays hidden until its first page finishes.
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);
		AdView.setDisplayed(view, true);
	}
}
