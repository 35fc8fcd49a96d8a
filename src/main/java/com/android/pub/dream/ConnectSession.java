/*
 * Wraps the host Context for one session; AppConnect.attachSession stores an instance.
 */
package com.android.pub.dream;

import android.content.Context;

/**
 * 宿主应用与广告服务的会话
 */
public class ConnectSession {
	private final Context context;

	public ConnectSession(Context context) {
		this.context = context;
	}
}
