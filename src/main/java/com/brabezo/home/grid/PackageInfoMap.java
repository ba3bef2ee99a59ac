/*
 * HashMap of analytics parameters filled from an AppInfo: package name, app name and uid, or left
 * empty when the AppInfo is null.
 */
package com.brabezo.home.grid;

import java.util.HashMap;

import app.manage.AppInfo;

/**
 * 统计上报的应用参数
 */
class PackageInfoMap extends HashMap<String, Object> {
    final AppInfo appInfo;

    PackageInfoMap(AppInfo appInfo) {
        super();
        this.appInfo = appInfo;
        if (appInfo != null) {
            put("package_name", appInfo.getPackageName());
            put("clone_name", appInfo.getAppName());
            put("zone", appInfo.getUid());
        }
    }
}
