/*
 * Resolves the ad server base URL from a system property and falls back to the built-in default
 * when the property is unset.
 */
package com.android.pub.dream;

public class DeviceInfo {
	/** 系统属性: 广告服务器地址, 替换内置地址 */
	public static final String SERVER_PROPERTY = "dream.server.url";

	private static final String DEFAULT_SERVER = "http://ad.example/";

	/**
	 * 广告服务器地址, 以 / 结尾
	 */
	public static String getServerUrl() {
		String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		// Callers can then append paths directly: a value of host:8080 becomes host:8080/.
		return url.endsWith("/") ? url : url + "/";
	}
}
