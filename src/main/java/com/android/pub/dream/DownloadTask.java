/*
 * Downloads an app from an ad link into the public Downloads folder on a background thread, then
 * starts the platform installer on the saved file. Any failure along the way is only logged, so
 * the caller never learns of it.
 */
package com.android.pub.dream;

import android.content.Context;
import android.os.Environment;

import com.qq.e.appwall.util.IntentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载广告中的应用到 Downloads/名字.apk, 然后打开安装
 */
public class DownloadTask {
	public DownloadTask(Context context) {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public void download(final Context context, final String url,
			final String name) {
		new Thread() {
			@Override
			public void run() {
				File dir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// The name is used as given, so Game gives Downloads/Game.apk.
				File apk = new File(dir, name + ".apk");
				try {
					dir.mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					out.close();
					conn.disconnect();
					// The installer starts only after the whole body is copied and the file
					// closed, so on success it gets a complete file.
					context.startActivity(IntentUtil.getInstallIntent(apk
							.getPath()));
				} catch (Exception e) {
					AppLog.e("DownloadTask", "fail to download " + url, e);
				}
			}
		}.start();
	}
}
