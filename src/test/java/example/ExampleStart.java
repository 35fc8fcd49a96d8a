/*
 * Runs the example app under Robolectric against a local AdServer and prints the wall page, the
 * saved preferences and the ad page. The config URL, server address and publisher id are set
 * before any activity starts, so the app reads them on creation. HostActivity is then started
 * twice, and the banner's WebView is polled until it has loaded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.android.pub.dream.AppConnect;
import com.android.pub.dream.DeviceInfo;
import com.qq.e.appwall.AppwallActivity;
import com.qq.e.appwall.AppwallManager;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the example app against the ad server stand-in and prints what
 * came back. Run with: mvn -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try (AdServer server = new AdServer()) {
      server.put("/version.js", "{\"jsver\":\"12\",\"noDetectDownload\":\"0\"}".getBytes("UTF-8"));
      SharedPreferences prefs = app.getSharedPreferences("adconfig", 0);
      prefs.edit().putString("confurl", server.url("/version.js")).commit();
      System.setProperty(DeviceInfo.SERVER_PROPERTY, server.url("/"));
      Bundle metaData = new Bundle();
      metaData.putString(AppConnect.PUBLISHER_ID_KEY, "demo-publisher");
      // The publisher id goes into the manifest metadata that the package manager reports for this
      // app.
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
          .applicationInfo.metaData = metaData;

      // first start fetches the config; the second start's wall carries it
      Robolectric.buildActivity(HostActivity.class).setup();
      FutureTask<Void> fetched = new FutureTask<>(() -> null);
      // The executor runs tasks one at a time in order, so once this empty task is done, every
      // task queued before it has also run.
      AsyncTask.SERIAL_EXECUTOR.execute(fetched);
      fetched.get(10, TimeUnit.SECONDS);
      // Runs whatever background work posted back to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
      // Starts the wall activity with the intent the host launched.
      Robolectric.buildActivity(AppwallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
      WebView ad = (WebView) ((ViewGroup) host.layout.getChildAt(0)).getChildAt(0);
      // Waits at most 100 × 20 ms, about two seconds, for a URL to appear.
      for (int i = 0; i < 100 && shadowOf(ad).getLastLoadedUrl() == null; i++) {
        Thread.sleep(20); // the banner's load thread posts the load
        shadowOf(Looper.getMainLooper()).idle();
      }

      System.out.println("wall page: " + shadowOf(AppwallManager.getWebView()).getLastLoadedUrl());
      System.out.println("config saved: " + prefs.getAll());
      System.out.println("ad page: " + shadowOf(ad).getLastLoadedUrl());
    }
  }
}
