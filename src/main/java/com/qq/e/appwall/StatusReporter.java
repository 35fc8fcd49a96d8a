/*
 * Sends one GET request to a ping URL on its own thread and ignores the outcome; a null or empty
 * URL sends nothing.
 */
package com.qq.e.appwall;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 发送状态统计(ping)
 */
public class StatusReporter extends Thread {
	private final String url;

	public StatusReporter(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		if (url == null || url.equals("")) {
			return;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Reading the response code is what actually sends the request.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
		}
	}
}
