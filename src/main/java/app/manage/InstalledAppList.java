/*
 * Singleton that builds a JSON array of package names from the apps DownloadManager reports for
 * every user id, plus type-1 apps and an optional extra package. Each entry also carries the
 * result of ChannelInfo.isInstalled and a 64 or 32 ABI marker from B32InstallHelper.
 */
package app.manage;

import android.content.Context;
import android.text.TextUtils;

import com.brabezo.home.grid.B32InstallHelper;

import channel.ChannelInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AppLauncher;

import download.DownloadManager;

public class InstalledAppList {
    private Context appContext;
    private static InstalledAppList instance;

    private InstalledAppList(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity passed
        // in.
        this.appContext = context.getApplicationContext();
    }

    public static InstalledAppList getInstance(Context context) {
        // Only the first caller's context is stored; contexts passed in later calls are ignored.
        if (instance == null) {
            instance = new InstalledAppList(context);
        }
        return instance;
    }

    // Collects the package names of all users' apps plus the given one, with version and ABI, as a JSON array
    public String buildAppListJson(Context context, String extraPackage) {
        // The loop includes the maximum, e.g. a max of 2 scans users 0, 1 and 2.
        int maxUserId = AppLauncher.getMaxUid(context);
        ArrayList packageNames = new ArrayList();
        JSONArray appArray = new JSONArray();
        for (int userId = 0; userId <= maxUserId; userId++) {
            ArrayList<AppInfo> userApps = DownloadManager.getInstance(context).getApps(-1, userId);
            for (int index = 0; index < userApps.size(); index++) {
                String packageName = userApps.get(index).getPackageName();
                // The contains check keeps first-seen order and drops repeats, so a package
                // present for several users appears once.
                if (!packageNames.contains(packageName)) {
                    packageNames.add(packageName);
                }
            }
        }
        ArrayList<AppInfo> typedApps = DownloadManager.getInstance(context).getAppsByType(1);
        if (typedApps != null && typedApps.size() > 0) {
            for (int index = 0; index < typedApps.size(); index++) {
                String packageName = typedApps.get(index).getPackageName();
                if (!packageNames.contains(packageName)) {
                    packageNames.add(packageName);
                }
            }
        }
        // The extra package goes last, and only if it is non-empty and not already listed.
        if (!TextUtils.isEmpty(extraPackage) && !packageNames.contains(extraPackage)) {
            packageNames.add(extraPackage);
        }
        for (int index = 0; index < packageNames.size(); index++) {
            JSONObject appObject = new JSONObject();
            String packageName = (String) packageNames.get(index);
            // Empty names are skipped, so they produce no JSON entry.
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    appObject.put("pkg", packageName);
                    appObject.put("ver", ChannelInfo.isInstalled(context, packageName));
                    // 64 when B32InstallHelper.isInstalled is true for the package, otherwise 32.
                    appObject.put("abi", B32InstallHelper.isInstalled(context, packageName) ? 64 : 32);
                    appArray.put(appObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        new StringBuilder().append("getUrlPath: end app list ").append(appArray.toString());
        // With no entries the result is an empty string, not "[]".
        if (appArray.length() == 0) {
            return "";
        }
        return appArray.toString();
    }
}
