/*
 * Captures the platform API level once, when the class is first initialised.
 */
package com.qq.e.appwall.util;

import android.os.Build;

public final class SdkInfo {
	public static final int sdkVersion = Build.VERSION.SDK_INT;
}
