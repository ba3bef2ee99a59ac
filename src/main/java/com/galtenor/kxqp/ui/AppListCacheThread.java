/*
 * Scans installed apps that have a launch intent, skipping those that are both excluded by
 * AppListHelper and have the lowest flag bit set. Each icon is saved as a PNG under the resource
 * directory. The CachedAppInfo records are ordered by AppListHelper.sortSocialFirst and serialized
 * as glist elements. The XML goes to a temporary file that is then renamed onto cachePath.
 * Afterwards it clears FirstStartActivity.cacheChecking and finishes the activity if an exit was
 * requested while the scan ran.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.CachedAppInfo;
import com.galtenor.kxqp.util.AppBaseHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an XML list of launchable installed apps on this worker thread, saving each icon as a
 * PNG, then clears FirstStartActivity.cacheChecking.
 */
final class AppListCacheThread extends Thread {
  final FirstStartActivity activity;
  /**
   * Only its parent directory is used, created before the scan; the XML itself is written to
   * cachePath.
   */
  final File cacheFile;
  final String cachePath;
  AppListCacheThread(FirstStartActivity activity, File cacheFile, String cachePath) {
    super();
    this.activity = activity;
    this.cacheFile = cacheFile;
    this.cachePath = cachePath;
  }
  /**
   * Uses the drawable as-is when it is already a bitmap, otherwise draws it into a new bitmap so
   * its pixels can be saved.
   */
  private BitmapDrawable toBitmapDrawable(Drawable d) {
    if(d instanceof BitmapDrawable) {
      return (BitmapDrawable)d;
    }
    return new BitmapDrawable(this.activity.getResources(), AppBaseHelper.drawableToBitmap(d));
  }
  /**
   * '&' is replaced first so the '&' in the later "&quot;", "&lt;" and "&gt;" entities is not
   * escaped again.
   */
  private static String escapeName(String name) {
    return name.replaceAll("&(?!amp;)", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
  @Override
  public final void run() {
    String appList = this.activity.getSharedPreferences("appsConfig", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("app_list", (String)null);
    Map map = new HashMap();
    String s;
    if(appList != null) {
      String[] entries = appList.split(";");
      if(entries != null) {
        for(int k = 0; k < entries.length; ++k) {
          s = entries[k];
          if(s.length() > 0) {
            map.put(s, Boolean.valueOf(true));
          }
        }
      }
    }

    this.cacheFile.getParentFile().mkdirs();
    PackageManager packageManager = this.activity.getPackageManager();
    // collectResolvers runs before the scan and AppListHelper.release runs after it; both calls
    // are on this thread.
    AppListHelper.collectResolvers(this.activity);
    List packages = null;

    try {
      // If the query throws, packages stays null, appCount is 0 and the loop is skipped, so no
      // file is written.
      packages = packageManager.getInstalledApplications(8192);
    } catch (Exception ignored) {}

    int appCount = packages != null?packages.size():0;
    ArrayList gameList = new ArrayList();
    StringBuilder justLounchedApkXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">");
    // Becomes 1 once any app is added to gameList; it decides whether the XML is written at all.
    int hasApps = 0;
    // package name of the last app that got this far, reported when an entry fails
    String lastPackage = null;

    for(int i = 0; i < appCount; ++i) {
      try {
        ApplicationInfo packageItemInfo = null;
        if(packages != null && packages.size() > 0) {
          packageItemInfo = (ApplicationInfo)packages.get(i);
        }

        // An app is skipped only when both conditions hold; an excluded app without that flag bit
        // is still listed.
        if(AppListHelper.isExcluded(packageItemInfo.packageName) && (packageItemInfo.flags & 1) != 0) {
          continue;
        }

        Intent launchIntent = null;

        try {
          launchIntent = packageManager.getLaunchIntentForPackage(packageItemInfo.packageName);
        } catch (Exception ignored) {}

        // Apps without a launcher entry are left out of the list.
        if(launchIntent == null) {
          continue;
        }

        // If the package has vanished since the scan, this throws and the outer catch skips it.
        // lastPackage still names the previous app then, so for apps A then B with B failing here,
        // the log shows A.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageItemInfo.packageName, 0);
        String packageName = packageInfo.packageName;
        String verName = packageInfo.versionName;
        int verCode = packageInfo.versionCode;
        String appName = packageItemInfo.loadLabel(packageManager).toString();
        Drawable appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
        // The icon path is derived from the package name, so each package has exactly one PNG path
        // and a rescan overwrites it.
        String icon = this.activity.getResDir() + "game_res/3rd/icon/" + packageName + ".png";
        lastPackage = packageName;
        // Apps with no icon or label are skipped silently and do not set hasApps.
        if(appIcon != null && appName != null) {
          BitmapDrawable bitmapDrawable;
          // A layered icon uses its top layer. A non-bitmap drawable is drawn into a bitmap. An
          // empty LayerDrawable leaves null; the exception is caught below and that app is
          // skipped.
          if(appIcon instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable)appIcon;
            if(layerDrawable.getNumberOfLayers() > 0) {
              bitmapDrawable = toBitmapDrawable(layerDrawable.getDrawable(layerDrawable.getNumberOfLayers()-1));
            } else {
              bitmapDrawable = null;
            }
          } else {
            bitmapDrawable = toBitmapDrawable(appIcon);
          }

          // The entry is added to gameList only after the icon is saved; a failed save drops that
          // app through the catch.
          FirstStartActivity.saveBitmap(bitmapDrawable.getBitmap(), icon);
          gameList.add(new CachedAppInfo(packageName, appName, verCode, verName, icon, packageItemInfo.flags));
          hasApps = 1;

        }
      } catch (Exception e) {
        Log.d(FirstStartActivity.logTag, "cacheLocalApps Exception pkg = " + lastPackage);
      }
    }


    ArrayList sortedGames = AppListHelper.sortSocialFirst(gameList);

    // Only gameName passes through escapeName; the other attribute values are appended as they
    // are.
    for(int index = 0; index < sortedGames.size(); ++index) {
      CachedAppInfo appInfo = (CachedAppInfo)sortedGames.get(index);
      StringBuffer tempBuf = new StringBuffer();
      // Each & not already starting "&amp;" is escaped: "A&B" becomes "A&amp;B", while
      // "A&amp;B" stays as is. Quotes and angle brackets are escaped too.
      tempBuf.append("<glist glib=\"" + appInfo.gameLib + "\" ")
             .append("gver=\"" + appInfo.verCode + "\" ")
             .append("gvname=\"" + appInfo.verName + "\" ")
             .append("gname=\"" + escapeName(appInfo.gameName) + "\" ")
             .append("ppath=\"" + appInfo.icon + "\" ")
             .append("flag=\"" + appInfo.flags + "\" ")
             .append("/>");
      justLounchedApkXml.append(tempBuf);
    }

    justLounchedApkXml.append("</listpack>");
    // With no app added, no file is written and any earlier cache file stays in place.
    if(hasApps != 0) {
      // written to a temp file first, then renamed over the cache file
      File tmpFile = new File(this.cachePath + ".tmp");
      BufferedWriter bw = null;

      try {
        // A stale temp file from an earlier run is deleted so the new content does not follow old
        // data.
        if(!tmpFile.exists()) {
          tmpFile.getParentFile().mkdirs();
        } else {
          tmpFile.delete();
        }

        tmpFile.createNewFile();

        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
        bw = new BufferedWriter(writer);
        int strLen = justLounchedApkXml.length();
        int currentStrIndex = 0;
        int remaining = strLen;

        // written in chunks of 4096 chars
        while(currentStrIndex < strLen && remaining > 0) {
          if(remaining > 4096) {
            bw.write(justLounchedApkXml.substring(currentStrIndex, currentStrIndex + 4096));
            remaining -= 4096;
            currentStrIndex += 4096;
            continue;
          }
          bw.write(justLounchedApkXml.substring(currentStrIndex));
          remaining = 0;
        }

        // Closing flushes the buffered writer before the rename, so the renamed file holds the
        // full XML.
        bw.close();
        (new File(this.cachePath + ".tmp")).renameTo(new File(this.cachePath));
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if(bw != null) {
          try {
            bw.close();
          } catch (Exception ignored) {}
        }
      }
    }

    // Cleared on every path, even when nothing was written, so FinishClickListener can finish the
    // activity directly afterwards.
    FirstStartActivity.cacheChecking = false;
    AppListHelper.release();
    // Closes the activity here when exitRequested is set and it is not already finishing.
    if(FirstStartActivity.exitRequested && this.activity != null && !this.activity.isFinishing()) {
      this.activity.finish();
    }

  }
}
