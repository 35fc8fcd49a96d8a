/*
 * Handles download clicks from the wall page and holds the per-package DownloadTask registry that
 * AdService and DownloadCompletedReceiver read. A click first checks the package name. Unless
 * sysDownloadOnly is set, it then either opens the installer for a readable APK already on disk or
 * deletes an unreadable one. If no unfinished task exists, it records a task and starts AdService,
 * or on older systems opens the URL in an outside activity. A clicked package with a failed,
 * unfinished task gets AdService again as a retry.
 */
package com.qq.e.appwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.qq.e.appwall.util.IntentUtil;
import com.qq.e.appwall.util.Logger;
import com.qq.e.appwall.util.SdkInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ClickHandler implements UrlHandler {
	private boolean sysDownloadOnly;
	private Context context;

	/**
	 * Keyed by package name with spaces removed. Finished tasks stay in the map and keep counting
	 * in allFinished.
	 */
	private static Map<String, DownloadTask> tasks = Collections
			.synchronizedMap(new HashMap<String, DownloadTask>());

	/**
	 * 根据下载任务Id找到相应的任务
	 */
	public static DownloadTask findByDownloadId(Long downloadId) {
		DownloadTask task = null;
		for (DownloadTask t : tasks.values()) {
			// A linear scan that returns the first task with this id, or null when there is none.
			if (t.getDownloadId().longValue() == downloadId.longValue()) {
				task = t;
				break;
			}
		}
		return task;
	}

	public static DownloadTask getTask(String pkgname) {
		return tasks.get(pkgname);
	}

	/**
	 * 检测所有下载任务是否完成
	 */
	public static boolean allFinished() {
		// An empty registry counts as all finished.
		for (DownloadTask task : tasks.values()) {
			if (!task.isFinished())
				return false;
		}
		return true;
	}

	public static void markFinished(String pkgName) {
		DownloadTask task = tasks.get(pkgName);
		if (task != null)
			task.setFinished(true);
	}

	public ClickHandler(String sysflag) {

		// Only the exact string "1" turns system-only download on; it skips the existing-file
		// checks in handleUrl.
		if ((sysflag != null) && ("1".equals(sysflag))) {
			this.sysDownloadOnly = true;
		}
	}

	/**
	 * The name is used as a folder and file name in DownloadUtil.getDownloadPath, so separators
	 * and "."/".." are refused; "../x" and "a/b" both fail.
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
				&& !name.equals(".") && !name.equals("..");
	}

	private void startSysDownload(String pkgName) {
		try {
			Logger.info("download with sys");
			Intent serviceIntent = new Intent();
			serviceIntent.putExtra("pkgname", pkgName);
			serviceIntent.setClass(context, AdService.class);
			// No durl extra is sent, so AdService falls back to the task's download URL.
			context.startService(serviceIntent);
		} catch (Exception ex) {
		}
	}

	/**
	 * 处理交互(javascript bridge)
	 */
	@Override
	public final void handleUrl(Uri paramUri, Context paramContext,
			WebView webView) {
		String durl = paramUri.getQueryParameter("url");
		String pkgName = paramUri.getQueryParameter("pkgname");
		if ((pkgName == null) || (pkgName.equals(""))) {
			return;
		}

		// Kept for startSysDownload; each click replaces the previous context.
		context = paramContext;

		// Spaces are removed before the check, so "com.a .b" becomes "com.a.b".
		pkgName = pkgName.replace(" ", "");
		if (!isPlainName(pkgName)) {
			return;
		}

		if (!this.sysDownloadOnly) {
			if (DownloadUtil.isDownloadComplete(pkgName,
					paramContext.getPackageManager())) {
				GdtAppwall.notifyDownloaded(pkgName);
				try {
					// Registers a receiver so an install that follows is reported through
					// PackageAddedReceiver; each such click registers another one.
					DownloadUtil.registerPackageReceiver(paramContext);
					DownloadUtil.buildNotification("点击安装", paramContext,
							pkgName, DownloadUtil.getDownloadPath(pkgName));
					Intent intent = IntentUtil.getInstallIntent(DownloadUtil
							.getDownloadPath(pkgName));
					paramContext.startActivity(intent);
				} catch (Exception ex) {
				}
				return;
			}

			try {
				String path = DownloadUtil.getDownloadPath(pkgName);
				File apkFile = new File(path);
				// A file that exists but does not parse as an APK is reported with status 4 and
				// deleted, so the click goes on to a new download.
				if ((apkFile.exists())
						&& (paramContext.getPackageManager()
								.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES) == null)) {
					GdtAppwall.notifyFailed(pkgName);
					apkFile.delete();
				}
			} catch (Exception e) {
			}
		}

		Logger.debug("click appdownload", durl);
		boolean exists = false;
		DownloadTask task = tasks.get(pkgName);
		// A task blocks a new download only while it is present and not finished.
		if ((task == null) || (task.isFinished())) {
			exists = false;
		} else {
			exists = true;
		}

		if (exists) {
			// A failed, unfinished task is retried through AdService; clicks during a running
			// download do nothing.
			if (tasks.get(pkgName).isFailed()) {
				startSysDownload(pkgName);
			}
			return;
		}

		Logger.info("download pkgname:" + pkgName);

		// A finished entry is kept, so a repeat download uses the task made on the first click.
		if (!tasks.containsKey(pkgName)) {
			tasks.put(pkgName, new DownloadTask(this, paramUri));
		}

		// DownloadManager exists from Gingerbread (API 9); older systems hand the URL to an
		// activity instead.
		if (SdkInfo.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
			startSysDownload(pkgName);
		else {
			Intent webIntent = new Intent();
			webIntent.setAction("android.intent.action.VIEW");

			webIntent.setData(Uri.parse(durl));
			webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ResolveInfo ri = paramContext.getPackageManager()
					.resolveActivity(webIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if (ri != null) {
				ActivityInfo info = ri.activityInfo;
				if (info != null) {
					// The dlping report starts as soon as an activity resolves, before the chooser
					// check below.
					new StatusReporter(paramUri.getQueryParameter("dlping"))
							.start();

					String activityName = info.name;
					Logger.debug("resolver:", activityName);
					// ResolverActivity is the system chooser, returned when several apps match and
					// none is the default; the click then launches nothing.
					if (activityName == null
							|| activityName.equals("com.android.internal.app.ResolverActivity")) {
						return;
					}
					webIntent.setComponent(new ComponentName(info.packageName,
							info.name));
					webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					paramContext.startActivity(webIntent);
					return;
				}
			}
		}
	}
}
