package com.galtenor.kxqp.util

import android.content.Context
import app.analytics.SortLetterHelper
import app.manage.AppEntry
import app.manage.AppInfo
import app.manage.AppEntry.SortInfo

/** Turns cloned apps into the entries the app lists show. */
object RecommendHelper {
    @JvmStatic
    fun buildAppEntries(context: Context, apps: List<AppInfo>, callback: (List<AppEntry>?) -> Unit) {
        callback(apps.map {
            val name = it.appName ?: ""
            AppEntry(packageName = it.packageName, appName = name, iconSavePath = it.iconPath ?: "",
                sort = SortInfo(SortLetterHelper.getInstance().getSortLetters(name)))
        })
    }
}
