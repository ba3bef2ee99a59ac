/*
 * Returns the AppInfo stored for a dock id and package. When none is stored, it builds a new one
 * from the package's APK path and icon path, and that new object is not saved here.
 */
package com.galtenor.kxqp.util;

import android.content.Context;

import download.DownloadManager;

import app.manage.AppInfo;

/**
 * @Description: 应用信息
 */
public class InfoFactory {
    /**
     * 创建app信息对象
     */
    public static AppInfo createAppInfo(Context context, int dockId, String pkg) {
        AppInfo appInfo = DownloadManager.getInstance(context).queryAppInfo(dockId, pkg);
        if (appInfo == null) {
            appInfo = new AppInfo();
            appInfo.setCid(dockId);
            appInfo.setPath(ApkParser.getApkPath(context, pkg));
            appInfo.setPackageName(pkg);
            appInfo.setIconPath(AppBaseHelper.getIconPath(context, pkg));
        }
        return appInfo;
    }

}
