/*
 * Robolectric tests for the banner ad. Each test starts a local AdServer that serves three bytes
 * at /down, points DeviceInfo at it through the system property and sets publisher ID P1. It then
 * drives AdView, its WebView client and the download path, and checks what is loaded, shown,
 * toasted or started.
 */
package com.android.pub.dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AdLoadThread;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
  /**
   * Each test instance gets one host activity. AdView adds its container to layout, so layout's
   * first child is the RelativeLayout and that layout's first child is the ad WebView.
   */
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  private final LinearLayout layout = new LinearLayout(host);
  private final File downloads =
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  private AdServer server;

  @Before
  public void startServer() throws Exception {
    server = new AdServer();
    server.put("/down", new byte[] {4, 5, 6});
    // This overrides the built-in server for every later DeviceInfo.getServerUrl call in the JVM
    // until the property is set again.
    System.setProperty(DeviceInfo.SERVER_PROPERTY, server.url("/"));
    // The ID is set directly so most tests skip manifest meta-data; the meta-data test clears it
    // first.
    AppConnect.publisherId = "P1";
  }

  @After
  public void stopServer() {
    server.close();
  }

  private AdView display() throws InterruptedException {
    AdView view = new AdView(host, layout);
    view.DisplayAd();
    // DisplayAd hands the load to loadThread. Joining the thread ensures the runnable is posted,
    // and idling the main looper then runs the first load.
    view.loadThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  private WebView adWebView() {
    return (WebView) ((RelativeLayout) layout.getChildAt(0)).getChildAt(0);
  }

  private void openLink(String url) {
    WebView webView = adWebView();
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
  }

  /**
   * Polls up to 100 times at 50 ms, about five seconds in all, for the background download thread
   * to start the installer.
   */
  private File awaitInstaller() throws InterruptedException {
    Intent install = null;
    for (int i = 0; i < 100 && install == null; i++) {
      Thread.sleep(50);
      install = shadowOf(host).getNextStartedActivity();
    }
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    return new File(install.getData().getPath());
  }

  @Test
  public void displayAdLoadsShowsAndRefreshesTheAd() throws Exception {
    host.getApplicationInfo().targetSdkVersion = 24; // newer targets refuse world-readable prefs
    AdView view = display();
    RelativeLayout container = (RelativeLayout) layout.getChildAt(0);
    WebView webView = adWebView();
    assertEquals(server.url("/ad/show?P1"), shadowOf(webView).getLastLoadedUrl());
    // Height 0 shows the ad stays hidden until its page finishes.
    assertEquals(0, container.getLayoutParams().height);

    WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container.getLayoutParams().height);
    assertTrue(AdView.isDisplayed(view));

    // Loading a blank page first means the next assertion can only pass through a fresh reload.
    webView.loadUrl("about:blank");
    // Advancing the main looper by exactly REFRESH_INTERVAL runs the reposted runnable once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdLoadThread.REFRESH_INTERVAL));
    assertEquals(server.url("/ad/show?P1"), shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void olderPlatformsGiveTheAdPageNoScriptInterface() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is restored right after DisplayAd, so only that call sees API 16.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
    new AdView(host, layout).DisplayAd();
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    assertNull(shadowOf(adWebView()).getJavascriptInterface("SDKUtils"));
  }

  @Test
  public void showAdFlagOffShowsNothing() throws Exception {
    // Writing false under ShowAdFlag makes DisplayAd add nothing to layout.
    host.getSharedPreferences("ShowAdFlag", 0).edit().putBoolean("show_ad_flag", false).commit();
    new AdView(host, layout).DisplayAd();
    assertEquals(0, layout.getChildCount());
  }

  @Test
  public void publisherIdComesFromTheHostsMetaData() throws Exception {
    AppConnect.publisherId = null;
    Bundle metaData = new Bundle();
    metaData.putString(AppConnect.PUBLISHER_ID_KEY, "META");
    // The meta-data is placed on the package record the PackageManager shadow serves, so
    // loadPublisherId reads META from it.
    shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
        .applicationInfo.metaData = metaData;
    display();
    assertEquals(server.url("/ad/show?META"), shadowOf(adWebView()).getLastLoadedUrl());
  }

  @Test
  public void downloadLinkFetchesTheAppAndOpensTheInstaller() throws Exception {
    display();
    openLink(server.url("/down?id=7&name=Game"));
    // The toast text equals the prepare_to_download entry from AppConnect.loadStrings.
    assertEquals("正在准备下载...", ShadowToast.getTextOfLatestToast());
    File apk = awaitInstaller();
    assertEquals(new File(downloads, "Game.apk"), apk);
    assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(apk.toPath()));
  }

  @Test
  public void downloadLinkWithoutNameIsSavedUnderAGeneratedName() throws Exception {
    display();
    openLink(server.url("/down?id=8"));
    File apk = awaitInstaller();
    // Without a name parameter, the file is saved as App followed by digits.
    assertTrue(apk.getName().matches("App\\d+\\.apk"));
    assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(apk.toPath()));
  }

  @Test
  public void otherLinkOpensTheOffersPage() throws Exception {
    display();
    // A link other than the download path starts OffersActivity, and the test replays the started
    // intent to build that activity.
    openLink("http://ad.example/offers?id=3");
    Intent offers = shadowOf(host).getNextStartedActivity();
    Activity activity = Robolectric.buildActivity(OffersActivity.class, offers).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals("http://ad.example/offers?id=3",
        shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
  }

  @Test
  public void appLogLogsUntilDisabled() {
    AppLog.i("banner", "shown");
    // Only the message logged while logging is enabled reaches the log, so exactly one INFO entry
    // is recorded.
    AppLog.enableLogging(false);
    AppLog.i("banner", "hidden");
    AppLog.enableLogging(true);
    assertEquals(1, ShadowLog.getLogsForTag("banner").size());
    assertEquals(Log.INFO, ShadowLog.getLogsForTag("banner").get(0).type);
  }
}
