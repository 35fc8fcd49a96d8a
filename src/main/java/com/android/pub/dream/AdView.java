/*
 * Embeds an ad web page in a host LinearLayout and sends links from the ad either to a download or
 * to an offers activity. init builds the ad request URL and loads the shared strings. DisplayAd
 * then adds a new container holding a web view, and createWebView records the start time and
 * starts an AdLoadThread for that view. Static accessors give code outside the class read and
 * write access to the private state: start time, offset, enabled and displayed flags, container
 * and handler.
 */
package com.android.pub.dream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Map;

import unnamed.AdLoadThread;
import unnamed.AdWebViewClient;

public class AdView {

	/**
	 * Shared by all instances; filled from AppConnect.loadStrings only when null or empty, and
	 * read for the download toast text.
	 */
	private static Map strings;
	private static String showPath = "ad/show?";
	private long startTime;
	private LinearLayout layout;
	/**
	 * Used only by the no-argument DisplayAd; the argument to DisplayAd(int) is never stored here.
	 */
	private int adType = 1;
	public boolean autoRefresh = true;
	private boolean displayed = false;
	private boolean enabled = true;
	private Context context;
	private AdCallback callback;
	private WebView webView;
	private RelativeLayout container = null;
	private String baseUrl;
	private String publisherId;
	private final Handler mHandler = new Handler();

	private int offsetY = 0;

	protected Thread loadThread = null;

	private float scaleFactor = 6.4f;
	private ConnectSession connect = null;

	/**
	 * Must run after init and after container is assigned, because the SDKUtils bridge takes
	 * container, layout and callback as they are at this moment.
	 */
	private WebView createWebView() {
		WebView gwv = new WebView(context);
		WebSettings settings = gwv.getSettings();
		SDKUtils util = new SDKUtils(context);

		gwv
				.setLayoutParams(new ViewGroup.LayoutParams(util.initAdWidth(),
						ViewGroup.LayoutParams.WRAP_CONTENT));
		gwv.setWebChromeClient(new WebChromeClient());
		gwv.setWebViewClient(new AdWebViewClient(this, (byte) 0));
		SDKUtils su = new SDKUtils(context, mHandler, container,
				layout, callback);
		try {
			// before 4.2 a page can reach any Java class through an interface
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				gwv.addJavascriptInterface(su, "SDKUtils");
			}
			// Any exception while adding the bridge or enabling script is swallowed, so the
			// remaining settings below are still applied.
			settings.setJavaScriptEnabled(true);
		} catch (Exception e) {
		}
		settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

		WebView.enablePlatformNotifications();
		gwv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		gwv.setHorizontalScrollBarEnabled(false);

		gwv.setVerticalScrollBarEnabled(false);
		gwv.setBackgroundColor(Color.TRANSPARENT);

		// The start time is set before the load thread starts, so that thread can read it through
		// getStartTime.
		startTime = System.currentTimeMillis();
		loadThread = new AdLoadThread(this, gwv);
		loadThread.start();
		return gwv;
	}

	public AdView(Context context, LinearLayout layout) {
		this.init(context, layout, null);
	}

	public AdView(Context context, LinearLayout layout, AdCallback adcallback) {
		this.init(context, layout, adcallback);
	}

	/**
	 * These static setters return the value they were given.
	 */
	public static int setOffsetY(AdView view, int offsetY) {
		view.offsetY = offsetY;
		return offsetY;
	}

	public static long setStartTime(AdView view, long startTime) {
		view.startTime = startTime;
		return startTime;
	}

	public static Context getContext(AdView view) {
		return view.context;
	}

	private void init(Context c, LinearLayout l, AdCallback adcallback) {
		this.context = c;
		this.layout = l;
		baseUrl = DeviceInfo.getServerUrl() + showPath;
		publisherId = AppConnect.publisherId;
		// If the id is still empty, it is loaded from the context. For example, an id of P1 gives
		// baseUrl = server URL + "ad/show?P1".
		if (DownloadTask.isEmpty(publisherId)) {
			publisherId = new AppConnect().loadPublisherId(c);
		}
		baseUrl += publisherId;
		connect = new ConnectSession(context);
		AppConnect.attachSession(c, connect);

		if (strings == null || strings.size() == 0) {
			strings = AppConnect.loadStrings(context);
		}

		// With a null callback the field stays null, which is what the two-argument constructor
		// relies on.
		if (adcallback != null) {
			this.callback = adcallback;
		}
	}

	public static void openUrl(AdView view, String url) {
		view.handleUrl(url);
	}

	/**
	 * For "down?id=3&name=Foo&v=2", the text after "&name=" is "Foo&v=2", which is cut at the next
	 * "&" to give "Foo". Without "&name=", the name is "App" followed by the current milliseconds.
	 */
	private void handleUrl(String url) {

		if (url.contains("down?")) {
			String name;
			if (url.contains("&name=")) {
				name = url.substring(url.indexOf("&name=") + 6);
				if (name.contains("&")) {
					name = name.substring(0, name.indexOf("&"));
				}
			} else {
				name = "App" + System.currentTimeMillis();
			}
			DownloadTask task = new DownloadTask(context);
			task.download(context, url, name);
			Toast.makeText(context, (CharSequence) strings.get("prepare_to_download"),
					Toast.LENGTH_LONG).show();
		} else {

			// Non-download links open in the offers activity, with the URL and a web view tag as
			// extras.
			Intent intent = new Intent(context, AppConnect.getOffersActivity(context));
			intent.putExtra("URL", url);
			intent.putExtra("offers_webview_tag", "OffersWebView");
			if (url.contains("down?")) {
				intent.putExtra("isFinshClose", "true");
			}
			context.startActivity(intent);

		}

	}

	public static boolean setEnabled(AdView view, boolean enabled) {
		view.enabled = enabled;
		return enabled;
	}

	public static boolean isEnabled(AdView view) {
		return view.enabled;
	}

	public static boolean setDisplayed(AdView view, boolean displayed) {
		view.displayed = displayed;
		return displayed;
	}

	public static String getBaseUrl(AdView view) {
		return view.baseUrl;
	}

	public static long getStartTime(AdView view) {
		return view.startTime;
	}

	public static int getAdType(AdView view) {
		return view.adType;
	}

	public static boolean isDisplayed(AdView view) {
		return view.displayed;
	}

	public static RelativeLayout getContainer(AdView view) {
		return view.container;
	}

	public static Handler getHandler(AdView view) {
		return view.mHandler;
	}

	public static int getOffsetY(AdView view) {
		return view.offsetY;
	}

	public void DisplayAd() {
		DisplayAd(adType);
	}

	public void DisplayAd(int adType) {
		// A missing "show_ad_flag" counts as true, so ads show until something stores false.
		SharedPreferences sp = context.getSharedPreferences(
				"ShowAdFlag", Context.MODE_PRIVATE);
		if (sp.getBoolean("show_ad_flag", true)) {
			try {
				// Each call builds a new container and web view and appends them to the layout.
				// Earlier containers are not removed, and only the newest stays referenced.
				container = new RelativeLayout(context);

				container.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				webView = createWebView();
				container.addView(webView);
				layout.addView(container);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
