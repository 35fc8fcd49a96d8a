/*
 * Registered at runtime by DownloadUtil.registerPackageReceiver. On a package install it reports
 * status 5 to the page, cancels that package's download notification and unregisters itself.
 */
package com.qq.e.appwall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qq.e.appwall.util.Logger;

public class PackageAddedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("receive broadcast:", intent.getAction());
		try {
			if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
				// The data is "package:<name>", so the scheme-specific part is the package name.
				String pkgName = intent.getData().getSchemeSpecificPart();
				Logger.debug("receive scheme:", pkgName);
				GdtAppwall.notifyInstalled(pkgName);
				DownloadTask task = ClickHandler.getTask(pkgName);
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// This id was last set by AdService and used by DownloadCompletedReceiver for the
				// install notification.
				nm.cancel(task.getNotificationId());
				context.unregisterReceiver(this);
			}
		} catch (Exception e) {
		}
	}
}
