/*
 * Shows the shared AppwallWebView from AppwallManager full screen with no title bar, inside a
 * vertical LinearLayout. onCreate registers the router's "/closewall" handler, or points the
 * existing one at this activity, then loads the wall. The back key goes to the page once it is
 * JS-ready, and otherwise finishes the activity. onDestroy detaches the WebView so a later
 * activity can add the same instance again.
 */
package com.qq.e.appwall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.qq.e.appwall.util.Logger;

import java.util.Map;

public class AppwallActivity extends Activity {

	private boolean wallShown = false;

	private LinearLayout rootLayout;

	private AppwallWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(params);

		// The flag stays true only when INTERNET, ACCESS_NETWORK_STATE and READ_PHONE_STATE are
		// all granted.
		boolean hasInternetPermission = checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_DENIED;
		if ((hasInternetPermission)
				&& (checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED)) {
			hasInternetPermission = false;
		}

		if ((hasInternetPermission)
				&& (checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED)) {
			hasInternetPermission = false;
		}

		if (hasInternetPermission) {
			checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		}

		Intent intent = new Intent();
		intent.setClass(AppwallActivity.this, AdService.class);
		getPackageManager().resolveService(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		webView = AppwallManager.getWebView();
		Logger.debug("oncreate:", "init");
		// The WebView and its router outlive this activity. An existing CloseWallHandler is
		// pointed at the new activity instead of being replaced, so it acts on the current screen.
		Map<String, UrlHandler> handlers = webView.router.handlers;
		if (handlers.get("/closewall") == null) {
			handlers.put("/closewall", new CloseWallHandler(this));
		} else {
			CloseWallHandler closeWallHandler = (CloseWallHandler) handlers
					.get("/closewall");
			closeWallHandler.setActivity(this);
		}
		wallShown = true;
		// addView throws if the view still has a parent, which is why onDestroy removes it from
		// the layout.
		rootLayout.addView(webView);
		webView.loadWall();
		setContentView(rootLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		rootLayout.removeAllViews();
		Logger.debug("destroy", "appwallAct");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// AppInfoHandler sets jsReady when the page first asks about apps. After that the
				// page handles back and the key is consumed.
				if (webView.jsReady) {
					webView.loadUrl("javascript:GAppWall.backNotify()");
					return true;
				} else {
					// The activity finishes, but the method still returns false, so default back
					// handling also runs.
					finish();
				}
			}
			// Keys other than back are never consumed.
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		WebView.disablePlatformNotifications();
	}

	@Override
	public void onResume() {
		super.onResume();
		WebView.enablePlatformNotifications();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
