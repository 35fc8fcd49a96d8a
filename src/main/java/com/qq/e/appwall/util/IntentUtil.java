package com.qq.e.appwall.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

public final class IntentUtil {
	private static final String FILE_PREFIX = "file://";

	private static Uri toUri(String pathOrUri) {
		return pathOrUri.startsWith(FILE_PREFIX) ? Uri.parse(pathOrUri) : Uri
				.fromFile(new File(pathOrUri));
	}

	/**
	 * 安装APK的Intent, 参数为路径或 file:// 地址
	 */
	public static Intent getInstallIntent(String pathOrUri) {
		if (pathOrUri == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(toUri(pathOrUri),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a service or application context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * APK文件的包名, 不是APK时为null
	 */
	public static String getApkPackageName(Context context, String pathOrUri) {
		if (pathOrUri == null) {
			return null;
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
				toUri(pathOrUri).getPath(), 0);
		return info != null ? info.packageName : null;
	}
}
