/*
 * Answers a page request for the state of a comma-separated list of packages by calling the page's
 * named callback with an array of objects. The digits in infotype choose the fields: 1 adds
 * installed, 2 adds download state and the downloaded APK's version, and 3 adds the installed
 * versionCode. Any request that carries apps also marks the WebView as JS-ready.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.Logger;

public final class AppInfoHandler implements UrlHandler
{
  private PackageManager packageManager;

  /**
   * Returns null when the package is not installed, because the lookup exception is caught.
   */
  private PackageInfo getPackageInfoOrNull(String pkgName)
  {
    try
    {
      PackageInfo packageInfo = this.packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
      if (packageInfo != null)
        return packageInfo;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  @Override
  public final void handleUrl(Uri paramUri, Context paramContext, WebView paramWebView)
  {
    String apps = paramUri.getQueryParameter("apps");
    String infoType = paramUri.getQueryParameter("infotype");
    // Without an apps parameter nothing is sent back, and jsReady stays unchanged.
    if (apps != null)
    {
      ((AppwallWebView) paramWebView).jsReady = true;
      String[] pkgNames = apps.split(",");
      String callback = paramUri.getQueryParameter("callback");
      // For example apps="," splits into an empty array, so no callback is made.
      if (pkgNames.length != 0)
      {
        // without an infotype only the installed state is reported
        boolean queryInstalled = true;
        boolean queryDownload = false;
        boolean queryVersion = false;
        if (infoType != null)
        {
          // Digits can appear anywhere in the string: "13" yields installed and version but no
          // download fields.
          queryInstalled = infoType.indexOf("1") != -1;
          queryDownload = infoType.indexOf("2") != -1;
          queryVersion = infoType.indexOf("3") != -1;
        }
        StringBuffer buffer = new StringBuffer("([");
        // The field is set before the loop because getPackageInfoOrNull reads it.
        this.packageManager = paramContext.getPackageManager();
        for (String pkgName : pkgNames)
        {
          buffer.append("{'pkgname':'" + pkgName + "'");
          PackageInfo info = getPackageInfoOrNull(pkgName);
          if (queryInstalled)
          {
            if (info != null)
              buffer.append(",'installed':true");
            else
              buffer.append(",'installed':false");
          }
          if (queryDownload)
          {
            if (DownloadUtil.isDownloadComplete(pkgName, this.packageManager))
              buffer.append(",'download':true");
            else
              buffer.append(",'download':false");
            // This is the versionCode of the APK at the download path, or the word null when no
            // readable file exists. It is written without quotes.
            buffer.append(",'downloadfilever':" + DownloadUtil.getDownloadedVersion(pkgName, this.packageManager));
          }
          // 'ver' is left out for packages that are not installed.
          if (queryVersion && info != null)
            buffer.append(",'ver':'" + info.versionCode + "'");
          buffer.append("},");
        }
        // Drops the trailing comma. For example apps="a" with no infotype and "a" not installed
        // gives "([{'pkgname':'a','installed':false}])".
        String result = buffer.substring(0, buffer.length() - 1) + "])";
        Logger.debug("appsinfoobj", result);
        // The callback name comes first, so the page runs callback([...]).
        paramWebView.loadUrl("javascript:" + callback + result);
      }
    }
  }
}
