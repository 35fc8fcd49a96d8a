/*
 * Robolectric tests for the app wall. A local AdServer serves a three-byte APK at /apk, and the
 * confurl preference points AdConfig at /version.js on that server. Tests open the wall through
 * GdtAppwall and drive the Router with gdtbridge URLs. They run AdService by hand and fake
 * DownloadManager completions and package installs by broadcast. They then check the JavaScript
 * the wall loads, the notifications posted and the pings the server received. Download tasks live
 * in a static ClickHandler table, so every clicked package is marked finished after each test.
 */
package com.qq.e.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppwallTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * These are the same adconfig preferences that AppWallConfigTask writes.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("adconfig", 0);
  /**
   * Records every package passed to click, so finishTasks can release its task.
   */
  private final List<String> clicked = new ArrayList<>();
  private AdServer server;
  private AppwallWebView wall;

  @Before
  public void startServer() throws Exception {
    server = new AdServer();
    server.put("/apk", new byte[] {1, 2, 3});
    // Written before any AdConfig is built, so every config fetch goes to the local server.
    prefs.edit().putString("confurl", server.url("/version.js")).commit();
  }

  @After
  public void finishTasks() {
    // the task list lives as long as the process: leave none running for the next test
    for (String pkg : clicked) {
      ClickHandler.markFinished(pkg);
    }
    server.close();
  }

  /**
   * Polls up to 100 times at 50 ms and then asserts, so a condition still false after about five
   * seconds fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * SERIAL_EXECUTOR runs its tasks one at a time in order, so this no-op finishes only after every
   * task queued there before it. Idling the main looper then runs their onPostExecute steps.
   */
  private static void awaitConfigTasks() throws Exception {
    FutureTask<Void> after = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(after);
    after.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private AppwallActivity openWall() {
    // init builds the manager and its shared WebView. showAppwall only records the started
    // activity, which the test then builds from that intent.
    GdtAppwall.init(app, "KEY");
    GdtAppwall.showAppwall();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(AppwallActivity.class.getName(), started.getComponent().getClassName());
    AppwallActivity activity = Robolectric.buildActivity(AppwallActivity.class, started).setup().get();
    // The WebView is static, so it is read after init to get this test's instance.
    wall = AppwallManager.getWebView();
    return activity;
  }

  private void bridge(String pathAndQuery) {
    // Router ignores the wall host; only the path selects the handler.
    assertTrue(wall.router.shouldOverrideUrlLoading(wall, "gdtbridge://wall" + pathAndQuery));
  }

  private void click(String pkg) {
    clicked.add(pkg);
    // The inner URLs are encoded so their own ? and & do not split the click query. Each ping
    // names its package in p, so a test can tell whose ping arrived.
    bridge("/click?pkgname=" + pkg + "&url=" + Uri.encode(server.url("/apk"))
        + "&dlping=" + Uri.encode(server.url("/start?p=" + pkg))
        + "&succping=" + Uri.encode(server.url("/ok?p=" + pkg))
        + "&failping=" + Uri.encode(server.url("/fail?p=" + pkg)));
  }

  private DownloadManager.Request runService(Intent intent) {
    // The request is looked up by the download ID that the service stored on the package's task.
    Robolectric.buildService(AdService.class, intent).create().startCommand(0, 1);
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    return shadowOf(dm).getRequest(ClickHandler.getTask(intent.getStringExtra("pkgname")).getDownloadId());
  }

  private DownloadManager.Request startDownload(String pkg) {
    click(pkg);
    // The click only starts AdService; the download is enqueued when the service runs.
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(AdService.class.getName(), service.getComponent().getClassName());
    return runService(service);
  }

  private void complete(String pkg, int status) {
    DownloadTask task = ClickHandler.getTask(pkg);
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    // The status is set on the fake request before the broadcast, so the completion receiver sees
    // it.
    shadowOf(shadowOf(dm).getRequest(task.getDownloadId())).setStatus(status);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.getDownloadId().longValue()));
    // Receivers run on the main looper, so idling it delivers the broadcast.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void putApk(String pkg, int versionCode) throws Exception {
    // Creates an empty file at the package's download path and makes the package shadow report the
    // given package and version for it.
    File apk = new File(DownloadUtil.getDownloadPath(pkg));
    apk.getParentFile().mkdirs();
    apk.createNewFile();
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionCode = versionCode;
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
  }

  private Notification notification(String pkg) {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(ClickHandler.getTask(pkg).getNotificationId());
  }

  private String lastJs() {
    return shadowOf(wall).getLastLoadedUrl();
  }

  @Test
  public void showAppwallLoadsTheWallPageWithKeyAndJsVersion() {
    // jsver is stored before openWall so the AdConfig built by init reads it.
    prefs.edit().putString("jsver", "7").commit();
    AppwallActivity activity = openWall();
    assertEquals(activity.getWindow().getDecorView(), wall.getRootView());
    Uri loaded = Uri.parse(lastJs());
    assertEquals("KEY", loaded.getQueryParameter("key"));
    assertEquals("7", loaded.getQueryParameter("jsver"));
  }

  @Test
  public void configFromConfUrlIsSavedForTheNextConfig() throws Exception {
    server.put("/version.js", "{\"jsver\":\"9\",\"noDetectDownload\":\"1\",\"adshowtouser\":\"1\",\"other\":\"x\"}".getBytes("UTF-8"));
    // The first AdConfig starts the fetch; only an AdConfig built after the save sees the new
    // values.
    new AdConfig(app);
    awaitConfigTasks();
    // other is not one of AdConfig's keys, so it is dropped.
    assertFalse(prefs.contains("other"));
    AdConfig next = new AdConfig(app);
    assertEquals("9", next.getJsVersion());
    assertEquals("1", next.getNoDetectDownload());
    assertTrue(next.isEnabled());
  }

  @Test
  public void unreachableOrBadConfigLeavesPrefs() throws Exception {
    prefs.edit().putString("jsver", "4").commit();
    new AdConfig(app); // 404: nothing is served at /version.js yet
    // This second body is not JSON, so parsing fails and jsver stays 4.
    server.put("/version.js", "jsver=5".getBytes("UTF-8"));
    new AdConfig(app);
    awaitConfigTasks();
    // Both fetches reached the server, so jsver survived two failed fetches rather than no fetch
    // at all.
    assertEquals(2, server.requests().size());
    assertEquals("4", prefs.getString("jsver", null));
    // confurl itself survives, so later configs still know where to fetch.
    assertEquals(server.url("/version.js"), prefs.getString("confurl", null));
  }

  @Test
  public void appInfoCallsThePageBack() throws Exception {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.installed";
    installed.versionCode = 3;
    shadowOf(app.getPackageManager()).installPackage(installed);
    putApk("com.example.downloaded", 5);
    openWall();
    // With infotype=123, the callback lists installed, download, downloadfilever and ver for each
    // package, as expected below. The call also sets jsReady.
    bridge("/appinfo?apps=com.example.installed,com.example.downloaded&infotype=123&callback=cb");
    assertEquals("javascript:cb([{'pkgname':'com.example.installed','installed':true,'download':false,"
        + "'downloadfilever':null,'ver':'3'},{'pkgname':'com.example.downloaded','installed':false,"
        + "'download':true,'downloadfilever':5}])", lastJs());
    assertTrue(wall.jsReady);
  }

  @Test
  public void appInfoTypesChooseTheFields() {
    openWall();
    bridge("/appinfo?apps=com.example.none&callback=cb");
    // Without infotype, only pkgname and installed are returned; infotype=3 returns pkgname alone.
    assertEquals("javascript:cb([{'pkgname':'com.example.none','installed':false}])", lastJs());
    bridge("/appinfo?apps=com.example.none&infotype=3&callback=cb");
    assertEquals("javascript:cb([{'pkgname':'com.example.none'}])", lastJs());
  }

  @Test
  public void clickEnqueuesTheDownloadAndPingsStart() throws Exception {
    openWall();
    DownloadManager.Request request = startDownload("com.example.click");
    assertEquals(server.url("/apk"), shadowOf(request).getUri().toString());
    // The destination is gdtmdownload/<package>/<package>.apk under the download root.
    assertTrue(shadowOf(request).getDestination().getPath()
        .endsWith("/gdtmdownload/com.example.click/com.example.click.apk"));
    // The start ping is sent on another thread, so the test waits for it.
    await(() -> server.requests().contains("/start?p=com.example.click"));
  }

  @Test
  public void emptyOrPathLikePackageNameIsIgnored() {
    openWall();
    // Empty names and names containing a slash start no service and create no task.
    bridge("/click?pkgname=&url=x");
    bridge("/click?pkgname=../evil&url=x");
    bridge("/click?pkgname=a/b&url=x");
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(ClickHandler.getTask("../evil"));
  }

  @Test
  public void downloadedApkOpensTheInstaller() throws Exception {
    putApk("com.example.ready", 1);
    openWall();
    // An APK already at the download path is installed directly: no service starts and url is
    // never fetched.
    bridge("/click?pkgname=com.example.ready&url=x");
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(DownloadUtil.getDownloadPath("com.example.ready"), install.getData().getPath());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void completedDownloadIsInstalledAndReported() throws Exception {
    openWall();
    DownloadManager.Request request = startDownload("com.example.done");
    // The APK is placed after enqueueing, where a real download would leave it, so the completion
    // handling can read its package.
    putApk("com.example.done", 1);
    complete("com.example.done", DownloadManager.STATUS_SUCCESSFUL);
    // The completion is reported to the page through JavaScript loaded into the wall.
    assertTrue(lastJs().contains("'com.example.done':1"));
    assertTrue(ClickHandler.getTask("com.example.done").isFinished());
    // The installer is opened on the request's destination URI.
    assertEquals(shadowOf(request).getDestination(), shadowOf(app).getNextStartedActivity().getData());
    assertEquals("点击安装", notification("com.example.done").tickerText);
    // AdService stops itself once the completion is handled.
    assertEquals(AdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    await(() -> server.requests().contains("/ok?p=com.example.done"));
  }

  @Test
  public void failedDownloadStartsAgainOnTheNextClick() throws Exception {
    openWall();
    startDownload("com.example.fail");
    complete("com.example.fail", DownloadManager.STATUS_FAILED);
    assertTrue(ClickHandler.getTask("com.example.fail").isFailed());
    assertEquals("下载失败", notification("com.example.fail").tickerText);
    await(() -> server.requests().contains("/fail?p=com.example.fail"));

    // A click after a failure starts a new download, and that download can complete successfully.
    startDownload("com.example.fail");
    complete("com.example.fail", DownloadManager.STATUS_SUCCESSFUL);
    assertTrue(ClickHandler.getTask("com.example.fail").isFinished());
  }

  @Test
  public void notificationTapDownloadsAgainOrInstalls() throws Exception {
    openWall();
    startDownload("com.example.tap");
    complete("com.example.tap", DownloadManager.STATUS_FAILED);
    // A second failed download checks that the first notification's tap intent still names its own
    // package.
    startDownload("com.example.other"); // each notification keeps its own package
    complete("com.example.other", DownloadManager.STATUS_FAILED);
    Intent tap = shadowOf(notification("com.example.tap").contentIntent).getSavedIntent();
    assertEquals("com.example.tap", tap.getStringExtra("pkgname"));
    long failedId = ClickHandler.getTask("com.example.tap").getDownloadId();
    assertEquals(server.url("/apk"), shadowOf(runService(tap)).getUri().toString());
    // Tapping the failed notification enqueues a new download under a new ID.
    assertTrue(ClickHandler.getTask("com.example.tap").getDownloadId() != failedId);

    // With a durl extra, the service opens the installer on that file instead of downloading.
    Robolectric.buildService(AdService.class, tap.putExtra("durl", "file:///sdcard/x.apk"))
        .create().startCommand(0, 2);
    assertEquals("/sdcard/x.apk", shadowOf(app).getNextStartedActivity().getData().getPath());
  }

  @Test
  public void installedPackageIsReportedAndItsNotificationCancelled() throws Exception {
    openWall();
    startDownload("com.example.added");
    putApk("com.example.added", 1);
    complete("com.example.added", DownloadManager.STATUS_SUCCESSFUL);
    assertNotNull(notification("com.example.added"));
    // PACKAGE_ADDED for the downloaded package reports it to the page and cancels its
    // notification.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(lastJs().contains("'com.example.added':5"));
    assertNull(notification("com.example.added"));
  }

  @Test
  public void closeWallFinishesTheActivity() {
    AppwallActivity activity = openWall();
    bridge("/closewall");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backNotifiesThePageOnceItIsReady() {
    AppwallActivity activity = openWall();
    // The appinfo round-trip sets jsReady; after that, Back is passed to the page instead of
    // closing the wall.
    bridge("/appinfo?apps=x&callback=cb");
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("javascript:GAppWall.backNotify()", lastJs());
    assertFalse(activity.isFinishing());

    // With jsReady cleared, Back finishes the activity.
    wall.jsReady = false;
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(activity.isFinishing());
  }
}
