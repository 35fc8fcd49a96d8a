/*
 * Records one app download requested by a wall click. It holds the package name, the download URL
 * and three ping URLs taken from the click URI. It also holds mutable state updated as the
 * download runs: the DownloadManager id, the notification id, and the finished, failed and handled
 * flags. setDownloadId clears handled, so the completion of a new download attempt is processed
 * even when an earlier attempt's completion already was.
 */
package com.qq.e.appwall;

import android.net.Uri;

/**
 * 一个下载任务, 由页面的点击地址构成
 */
public class DownloadTask {
	private final String packageName;
	private final String downloadUrl;
	private final String startPingUrl;
	private final String successPingUrl;
	private final String failPingUrl;
	/**
	 * Stays -1 until setDownloadId records an enqueued download.
	 */
	private Long downloadId = Long.valueOf(-1L);
	private int notificationId;
	private boolean finished;
	private boolean failed;
	private boolean handled;

	public DownloadTask(ClickHandler handler, Uri uri) {
		// Spaces are stripped, so com.ex ample becomes com.example; the URI must carry a pkgname
		// parameter.
		packageName = uri.getQueryParameter("pkgname").replace(" ", "");
		downloadUrl = uri.getQueryParameter("url");
		startPingUrl = uri.getQueryParameter("dlping");
		successPingUrl = uri.getQueryParameter("succping");
		failPingUrl = uri.getQueryParameter("failping");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getStartPingUrl() {
		return startPingUrl;
	}

	public String getSuccessPingUrl() {
		return successPingUrl;
	}

	public String getFailPingUrl() {
		return failPingUrl;
	}

	public Long getDownloadId() {
		return downloadId;
	}

	/**
	 * 新的下载: 它的完成还没有处理过
	 */
	public void setDownloadId(Long downloadId) {
		this.downloadId = downloadId;
		handled = false;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isHandled() {
		return handled;
	}

	public void markHandled() {
		handled = true;
	}
}
