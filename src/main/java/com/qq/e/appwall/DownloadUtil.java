/*
 * Static helpers shared by the click handler, the service and the receivers. They fix one download
 * path per package, treat a file as complete only when PackageManager can parse it as an APK, and
 * build notifications whose tap restarts AdService with the package and a URL. They also open the
 * installer after registering a PackageAddedReceiver, and they hand out notification ids.
 */
package com.qq.e.appwall;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.qq.e.appwall.util.IntentUtil;
import com.qq.e.appwall.util.Logger;

/**
 * 下载工具类
 */
public final class DownloadUtil {

	private static int nextNotificationId = 0;

	protected static synchronized int nextNotificationId() {
		// Pre-increment under the class lock, so the first id is 1 and no two calls get the same
		// value.
		return ++nextNotificationId;
	}

	/**
	 * 构造notification
	 */
	protected static Notification buildNotification(String title,
			Context paramContext, String pkgName, String url) {

		int icon = android.R.drawable.stat_sys_download_done;
		Notification n = new Notification(icon, title,
				System.currentTimeMillis());
		// Plain assignment replaces any default flags instead of adding to them.
		n.flags = Notification.FLAG_HIGH_PRIORITY;
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		Logger.debug("in notify:", url);
		Intent intent = new Intent();
		intent.putExtra("durl", url);
		intent.putExtra("pkgname", pkgName);
		intent.setClass(paramContext, AdService.class);
		PendingIntent pendingIntent = PendingIntent.getService(
				paramContext, pkgName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(paramContext, title, title, pendingIntent);
		return n;
	}

	protected static String getDownloadPath(String pkgName) {
		String saveAppName = getApkFileName(pkgName);

		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
				+ "/gdtmdownload/" + pkgName + "/" + saveAppName;
	}
	
	protected static String getDownloadedVersion(String pkgName,PackageManager pm){
		String path=getDownloadPath(pkgName);
		PackageInfo pi=pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		// Null when the file is missing or cannot be parsed.
		return pi!=null?pi.versionCode+"":null;
	}

	protected static void registerPackageReceiver(Context context) {
		PackageAddedReceiver pr = new PackageAddedReceiver();
		IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");

		filter.addDataScheme("package");
		// Each call registers a new receiver; PackageAddedReceiver unregisters itself after a
		// matching broadcast.
		context.registerReceiver(pr, filter);
	}

	protected static void openApk(String apkPath, Context context) {
		registerPackageReceiver(context);
		Intent intent = IntentUtil.getInstallIntent(apkPath);
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	protected static String getApkFileName(String pkgName) {
		// A name with a dot gets its own file: "com.a.b" gives "com.a.b.apk", while "abc" gives
		// "download.apk".
		return pkgName.lastIndexOf(".") != -1 ? pkgName + ".apk"
				: "download.apk";
	}

	protected static boolean isDownloadComplete(String pkgName,
			PackageManager pm) {
		String path = getDownloadPath(pkgName);
		boolean isCompleted;
		try {
			// A missing or truncated file both parse to null, so complete here means the file
			// parses as an APK.
			isCompleted = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES) != null;
		} catch (Exception e) {
			return false;
		}

		return isCompleted;
	}

	protected static String getPkgNameFromPath(String filePath) {
		String[] pathItems = filePath.split("/");

		// Returns the second-to-last path segment: "x/com.a.b/com.a.b.apk" gives "com.a.b". A path
		// with fewer than two segments gives null.
		return (pathItems != null) && (pathItems.length >= 2) ? pathItems[(pathItems.length - 2)]
				: null;
	}
}
