/*
 * Handles DownloadManager completion broadcasts for downloads that AdService enqueued. It queries
 * the row for the broadcast id, finds the matching DownloadTask and handles each task only once.
 * On success it works out the package name, tells the page, marks the task finished, opens the
 * installer, sends the success ping and posts an install notification. When all tasks are done it
 * stops AdService. Any other outcome marks the task failed, reports status 3 and posts a
 * notification whose tap retries the download through AdService.
 */
package com.qq.e.appwall;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.e.appwall.util.IntentUtil;
import com.qq.e.appwall.util.Logger;

public class DownloadCompletedReceiver extends BroadcastReceiver {
	/**
	 * The notification uses the task's current id, so AdService and PackageAddedReceiver can
	 * cancel it later by that id.
	 */
	private static void showNotification(Context paramContext, String title,
			String url, DownloadTask task) {
		Notification n = DownloadUtil.buildNotification(title, paramContext,
				task.getPackageName(), url);
		Logger.debug("in notify:", url);

		NotificationManager nm = (NotificationManager) paramContext
				.getSystemService("notification");
		nm.notify(task.getNotificationId(), n);
	}

	private static void onDownloadFailed(DownloadTask paramDownloadTask,
			Context paramContext) {
		String pkgName = paramDownloadTask.getPackageName();

		// The notification carries the remote download URL, so tapping it sends AdService down its
		// download branch again.
		GdtAppwall.notifyDownloadFailed(pkgName);
		String failPingUrl = paramDownloadTask.getFailPingUrl();
		paramDownloadTask.setFailed(true);
		Logger.debug("error", "fail to download:" + failPingUrl);
		new StatusReporter(failPingUrl).start();
		showNotification(paramContext, "下载失败",
				paramDownloadTask.getDownloadUrl(), paramDownloadTask);
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		Cursor c = null;
		try {
			// AdService registers one receiver instance, so this lock serializes its broadcasts.
			synchronized (this) {
				long downloadId = paramIntent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				Logger.debug("download_complete id", String.valueOf(downloadId));
				Logger.debug("packagename:", paramIntent.getPackage());
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);

				DownloadManager dm = (DownloadManager) paramContext
						.getSystemService(Context.DOWNLOAD_SERVICE);

				c = dm.query(query);
				DownloadTask task = ClickHandler.findByDownloadId(Long
						.valueOf(downloadId));
				// A broadcast for a task that was already handled is ignored.
				if (task.isHandled())
					return;
				task.markHandled();

				DownloadTask pkgTask = null;
				// An empty cursor leaves the task marked handled and does nothing else.
				if (c.moveToFirst()) {
					String uriStr = c.getString(c.getColumnIndex("uri"));
					if (c.getInt(c.getColumnIndex("status")) == DownloadManager.STATUS_SUCCESSFUL) {
						String uri = c
								.getString(c.getColumnIndex("local_uri"));
						Intent intent = IntentUtil.getInstallIntent(uri);
						String pkgName = IntentUtil.getApkPackageName(
								paramContext, uri);
						// The package name is null when the downloaded file cannot be parsed as an
						// APK.
						boolean hasError = pkgName == null;

						pkgTask = ClickHandler.getTask(pkgName);

						if (pkgTask == null) {
							if (pkgName == null || pkgName.equals("")) {
								// Falls back to the name of the parent folder, which AdService
								// named after the package: ".../gdtmdownload/com.a.b/com.a.b.apk"
								// gives "com.a.b".
								pkgName = DownloadUtil.getPkgNameFromPath(uri);
							}
							pkgTask = ClickHandler.getTask(pkgName);
						}

						GdtAppwall.notifyDownloaded(pkgName);
						ClickHandler.markFinished(pkgName);
						// The download counts as failed only when the APK gave no package name and
						// no task could be found by name either.
						if ((hasError) && (pkgTask == null)) {
							onDownloadFailed(task, paramContext);
							return;
						}

						Logger.debug("downloadsuccess:", uriStr);
						if (intent != null)
							DownloadUtil.openApk(uri, paramContext);
						// pkgTask is the task looked up by package name, which may differ from the
						// one found by download id.
						String dping = pkgTask.getSuccessPingUrl();
						if (dping != null && !"".equals(dping))
							new StatusReporter(dping).start();
						showNotification(paramContext, "点击安装", uri, pkgTask);
						// Stopping the service runs its onDestroy, which unregisters this
						// receiver.
						if (ClickHandler.allFinished()) {
							Logger.info("stop service");
							paramContext.stopService(new Intent(paramContext,
									AdService.class));
						}
						return;
					}
					// Any status other than successful, such as failed, ends up here.
					onDownloadFailed(task, paramContext);
				}
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			return;
		} finally {
			if (c != null)
				c.close();
		}

	}
}
