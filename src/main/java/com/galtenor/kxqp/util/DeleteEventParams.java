/*
 * Builds the analytics parameter map for a cloned-app deletion: zone uid, package name and clone
 * name, plus an area of 'private' only when the caller is a grid adapter in private mode,
 * otherwise 'normal'.
 */
package com.galtenor.kxqp.util;

import java.util.HashMap;

import app.manage.AppInfo;
import app.manage.AppListCallback;

import com.brabezo.home.grid.AppGridAdapter;

class DeleteEventParams extends HashMap<String, Object> {

    final AppListCallback callback;
    final AppInfo appInfo;

    DeleteEventParams(AppListCallback callback, AppInfo appInfo) {
        this.callback = callback;
        this.appInfo = appInfo;

        put("area", (callback instanceof AppGridAdapter && ((AppGridAdapter) callback).privateMode
                ? "private" : "normal"
        ));
        put("package_name", appInfo.getPackageName());
        put("zone", appInfo.getUid());
        put("clone_name", appInfo.getAppName());
    }
}
