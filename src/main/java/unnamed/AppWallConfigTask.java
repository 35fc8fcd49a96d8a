/*
 * Fetches a JSON object from the first URL on a background thread, then copies only the keys named
 * by AdConfig.getKeys into the adconfig preferences on the main thread. Keys missing from the
 * response keep their stored values. Any network or parse failure yields null, and the preferences
 * stay untouched.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qq.e.appwall.AdConfig;
import com.qq.e.appwall.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 取远程配置(JSON对象), 把其中 AdConfig.getKeys() 的值存入 adconfig
 */
public class AppWallConfigTask extends AsyncTask<String, Void, JSONObject> {
	private final AdConfig config;

	public AppWallConfigTask(AdConfig config) {
		this.config = config;
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			// Only urls[0] is read; any further URLs are ignored.
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0])
					.openConnection();
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				// The body is decoded as UTF-8 and must be a JSON object, so a body like jsver=5
				// throws and null is returned.
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Logger.debug("config", "fail to load config:" + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject conf) {
		if (conf == null) {
			return;
		}
		SharedPreferences.Editor editor = AdConfig.getContext(config)
				.getSharedPreferences(AdConfig.PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Unknown keys are dropped, so an other entry in the response is never stored.
		for (String key : AdConfig.getKeys()) {
			if (conf.has(key)) {
				// optString stores numbers and booleans as their text form.
				editor.putString(key, conf.optString(key));
			}
		}
		// commit writes synchronously, so an AdConfig created afterwards reads the new values.
		editor.commit();
	}
}
