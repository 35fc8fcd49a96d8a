/*
 * Runs APK downloads and installs as a started service, driven by the extras "pkgname" and "durl".
 * A null or http(s) durl goes to a DownloadManager request for the package's DownloadTask from
 * ClickHandler; any other durl is treated as a local file and handed to the installer. A single
 * DownloadCompletedReceiver is registered on the application context, under a lock on this, after
 * the first enqueue, and it is unregistered in onDestroy. Every exception in onStart is swallowed.
 */
package com.qq.e.appwall;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.qq.e.appwall.util.IntentUtil;
import com.qq.e.appwall.util.Logger;

import java.io.File;

public class AdService extends Service {
	/**
	 * Created and registered at most once per service instance; both the check and the
	 * registration happen inside synchronized(this).
	 */
	private DownloadCompletedReceiver downloadReceiver;

	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (this) {
			// the receiver is only registered once a download has been enqueued
			if (downloadReceiver != null) {
				getApplicationContext().unregisterReceiver(downloadReceiver);
			}

			downloadReceiver = null;
		}
	}

	@Override
	public void onStart(Intent paramIntent, int startId) {

		try {
			Logger.debug("start service", "a new service:" + startId);
			String pkgName = paramIntent.getStringExtra("pkgname");
			String durl = paramIntent.getStringExtra("durl");

			// ClickHandler starts the service with no durl. Notifications built by DownloadUtil
			// carry either the task's download URL, which takes this branch and retries, or the
			// local URI of a finished file, which skips it and goes to the installer.
			if ((durl == null) || (durl.startsWith("http://"))
					|| (durl.startsWith("https://"))) {
				DownloadTask task = ClickHandler.getTask(pkgName);
				// A task exists only after ClickHandler.handleUrl has stored one for this package;
				// without it the request is dropped.
				if (task == null)
					return;
				if (durl == null) {
					durl = task.getDownloadUrl();
				}

				// Both flags are cleared so that a retry after a failure counts as a fresh,
				// unfinished download in ClickHandler and allFinished.
				task.setFinished(false);
				task.setFailed(false);
				Logger.debug("durl:", durl);
				String title = DownloadUtil.getApkFileName(pkgName);
				Logger.debug("title", title);
				String downloadPath = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath();
				Logger.debug("dp:", downloadPath);
				File downloadDir = new File(downloadPath + "/gdtmdownload");
				if (!downloadDir.exists()) {
					// mkdir creates one level only, so the parent folder is made before the
					// package folder.
					downloadDir.mkdir();
				}
				File pkgNameDir = new File(downloadPath + "/gdtmdownload" + "/"
						+ pkgName);
				if (!pkgNameDir.exists()) {
					pkgNameDir.mkdir();
				}

				DownloadManager dm = (DownloadManager) getApplicationContext()
						.getSystemService(Context.DOWNLOAD_SERVICE);
				Request request = new DownloadManager.Request(Uri.parse(durl));

				request.setAllowedNetworkTypes(Request.NETWORK_WIFI
						| Request.NETWORK_MOBILE);
				request.setAllowedOverRoaming(true);

				// This is the same location that DownloadUtil.getDownloadPath builds. For
				// "com.a.b" the file is Download/gdtmdownload/com.a.b/com.a.b.apk, which
				// isDownloadComplete and getPkgNameFromPath rely on later.
				request.setDestinationInExternalPublicDir(
						Environment.DIRECTORY_DOWNLOADS, "/gdtmdownload" + "/"
								+ pkgName + "/" + title);

				request.setTitle(pkgName);

				Long downloadId = Long.valueOf(dm.enqueue(request));
				// DownloadCompletedReceiver maps the completion broadcast back to this task
				// through this id with ClickHandler.findByDownloadId.
				task.setDownloadId(downloadId);
				IntentFilter intentFilter = new IntentFilter(
						"android.intent.action.DOWNLOAD_COMPLETE");
				synchronized (this) {
					if (this.downloadReceiver == null) {
						this.downloadReceiver = new DownloadCompletedReceiver();
						getApplicationContext().registerReceiver(
								this.downloadReceiver, intentFilter);
					}
				}

				NotificationManager nm = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				int notificationId = task.getNotificationId();
				String dping = task.getStartPingUrl();
				new StatusReporter(dping).start();
				// The task's previous notification, such as a failure notice, is cancelled. A
				// fresh id is then stored for the next notification about this task.
				nm.cancel(notificationId);
				notificationId = DownloadUtil.nextNotificationId();
				task.setNotificationId(notificationId);
				return;
			}

			Intent installIntent = IntentUtil.getInstallIntent(durl);
			getApplicationContext().startActivity(installIntent);
			return;
		} catch (Exception localException) {
			return;
		}
	}
}
