/*
 * Turns the download manager's list of downloaded apps into app entries and hands them to a
 * callback. Both entry points end in RecommendHelper.buildAppEntries, which builds the entries.
 */
package com.galtenor.kxqp.util

import android.content.Context
import app.manage.AppEntry
import app.manage.AppInfo
import download.DownloadManager

object AppListHelper {
    @JvmStatic
    fun loadDownloadedApps(context: Context, callback: (List<AppEntry>?) -> Unit) {
        // 获取已下载的应用列表
        val list: ArrayList<AppInfo> = DownloadManager.getInstance(context).getMDownloadedAppList()
        filterAppList(context, list, callback)
    }

    @JvmStatic
    fun filterAppList(context: Context, eInfoList: List<AppInfo>, callback: (List<AppEntry>?) -> Unit) {
        RecommendHelper.buildAppEntries(context, eInfoList, callback)
    }

}
