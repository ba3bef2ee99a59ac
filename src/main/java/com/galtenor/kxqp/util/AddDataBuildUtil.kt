/*
 * Keeps an in-memory cache of installed apps that pass PackageChecker.isAddable and hands it to
 * callbacks. preCache is the entry point: it answers at once when the list is non-empty; otherwise
 * it offers the callback to a queue and, unless offer returns true, posts reloadAppInfo.
 * reloadAppInfo swaps in the new list and drains the queue under the appInfoList lock. A package
 * broadcast receiver, registered by refreshCacheIfNeeded, first makes sure the cache is loaded,
 * then replaces or removes the changed entry and broadcasts an update within the app.
 * markGroupHeads and getRecommendedAppInfos work only on lists the caller passes in.
 */
package com.galtenor.kxqp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import base.Dispatcher
import com.galtenor.kxqp.datastore.DataStore
import compat.registerReceiverCompat
import app.manage.AppEntry
import java.util.concurrent.TimeUnit

object AddDataBuildUtil: Dispatcher<Context, String>() {

    /**
     * The cache itself, and also the lock object guarding both this list and callbackQueue.
     */
    private val appInfoList:MutableList<AppEntry> = ArrayList()
    /**
     * Holds callbacks that arrive while the cache is empty; they are drained once reloadAppInfo
     * has filled the list.
     */
    private val callbackQueue = PendingActionQueue<Callback?>()

    /**
     * The single-package change is applied only after the full cache exists, so a later reload
     * cannot overwrite it with a list lacking the change. If the cache is already filled, onResult
     * runs at once, and the change is still posted to ThreadUtil.
     */
    private fun addOrRemovePackage(context: Context, packageName:String, isAdd: Boolean, finishCallback: FinishCallback) {
        val appInfoListCallback = object : AppInfoListCallback {
            override fun onResult(allAppInfoList: List<AppEntry>) {
                ThreadUtil.post {
                    addOrRemoveSingle(isAdd, context, packageName, finishCallback)
                }
            }
        }
        preCache(context, appInfoListCallback)
    }

    /**
     * Orders entries by sortLetter with "#" always last. Example: letters B, #, A sort to A, B, #.
     */
    private fun sortAppInfoList(allAppInfoList: MutableList<AppEntry>) {
        val comparator = { o1: AppEntry, o2: AppEntry ->
            when {
                //将 # 放到最后
                o1.sort.sortLetter == o2.sort.sortLetter -> 0
                "#" == o2.sort.sortLetter -> -1
                "#" == o1.sort.sortLetter -> 1
                else -> o1.sort.sortLetter.compareTo(o2.sort.sortLetter)
            }
        }
        // sortWith is stable, so entries sharing a letter keep their incoming order.
        allAppInfoList.sortWith() { o1, o2 ->
            comparator(o1, o2)
        }
    }

    /**
     * Any existing entry for the package is removed first, so an add acts as a replace. The
     * package ends up absent if isAdd is false, if its ApplicationInfo is null, or if it is not
     * addable.
     */
    private fun addOrRemoveSingle(isAdd: Boolean, context: Context, packageName: String, finishCallback: FinishCallback) {
        var addAppInfo: AppEntry? = null
        if (isAdd) {
            val applicationInfo = ApkAbiProbe.getApplicationInfo(context, packageName)
            JINFO { "addOrRemoveSingle: packageName = $packageName applicationInfo = $applicationInfo" }
            if (applicationInfo != null) {
                val isMatchCondition = PackageChecker.isAddable(context, applicationInfo)
                if (isMatchCondition) {
                    addAppInfo = AppEntry.FACTORY.fromApplicationInfo(context, applicationInfo)
                }
            }
        }

        synchronized(appInfoList) {
            // Only the first entry with this package name is removed.
            val found = appInfoList.firstOrNull {
                it.packageName == packageName
            }
            if (found != null) {
                appInfoList.remove(found)
            }
            if (addAppInfo != null) {
                appInfoList.add(addAppInfo)
            }

            // Runs while the lock is still held.
            finishCallback.onFinish()
        }
    }

    private fun loadInstalledAppInfos(context: Context): ArrayList<AppEntry> {
        return InstalledAppFilter.getVisibleApps(context)
            .filter { PackageChecker.isAddable(context, it) }
            .mapTo(ArrayList()) { AppEntry.FACTORY.fromApplicationInfo(context, it) }
    }

    private fun notifyUpdateView(context: Context) {
        // The action is this app's package name plus a suffix, and setPackage keeps delivery
        // inside this app.
        val intent = Intent(context.packageName + ".add_game_update_view")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    private fun notifyCallback(callback: Callback?) {
        when(callback) {
            null -> {}
            is FinishCallback -> {
                callback.onFinish()
            }
            is AppInfoListCallback -> {
                // Receives the live cached list, not a copy.
                callback.onResult(appInfoList)
            }
            is AllAppInfoCallback -> {
                // Receives a snapshot copy, so later cache changes do not affect it.
                callback.onResult(appInfoList.toList())
            }
        }
    }

    @JvmStatic
    fun refreshCacheIfNeeded(context: Context) {
        registerPackageReceiver(context)
        //非vip用户, 缓存间隔为2天
        if (VipUtils.isVip(context) ||
            Math.abs(System.currentTimeMillis() - DataStore.appCacheTime().get().toLong()) <= TimeUnit.DAYS.toMillis(2)) {
            preCache(context, null)
        }
    }

    fun preCache(context: Context, callback: Callback?) {
        JINFO { "preCache: callback = $callback" }
        synchronized(appInfoList) {
            if (hasCachedAppInfo()) {
                notifyCallback(callback)
                return
            } else {
                //已有加载任务时只排队等待回调
                val isWaiting = callbackQueue.offer(callback)
                if (isWaiting) return
            }
        }
        // The load runs outside the lock. Only the first caller that finds an empty cache, whose
        // offer returns false, reaches this line.
        ThreadUtil.post {
            reloadAppInfo(context)
        }
    }

    private fun dispatchCallback(it: Callback?) {
        notifyCallback(it)
    }

    private fun reloadAppInfo(context: Context) {
        val newAppInfoList = loadInstalledAppInfos(context)
        // Called before the new list is published under the lock.
        DataStore.appListLoaded().update()
        synchronized(appInfoList) {
            appInfoList.clear()
            appInfoList.addAll(newAppInfoList)
            // Draining inside the lock means each queued callback sees the fresh list before any
            // receiver update can change it.
            callbackQueue.drain { dispatchCallback(it) }
        }
    }

    fun hasCachedAppInfo(): Boolean {
        // Read without the lock. A load that finds no addable apps leaves the list empty, so every
        // later preCache call starts another reload.
        return appInfoList.isNotEmpty()
    }

    /**
     * Sorts the list in place and flags group edges. Example: letters A, A, B give first on entry
     * 0, last on entry 1, and both first and last on the B entry.
     */
    fun markGroupHeads(allAppInfoList: MutableList<AppEntry>): MutableList<AppEntry> {
        //给应用列表进行排序
        sortAppInfoList(allAppInfoList)
        // Flags are reset first, because entries may keep values from an earlier call.
        allAppInfoList.forEach {
            it.sort.first = false
            it.sort.last = false
        }
        var lastAppInfo: AppEntry? = null
        var lastKey: String? = null
        for (appInfo in allAppInfoList) {
            val key = appInfo.sort.sortLetter
            if (key != lastKey) {
                appInfo.sort.first = true
                lastAppInfo?.sort?.last = true
                lastKey = key
            }
            lastAppInfo = appInfo
        }

        lastAppInfo?.sort?.last = true

        return allAppInfoList
    }

    fun getRecommendedAppInfos(context: Context, allAppInfoList:List<AppEntry>): List<AppEntry> {
        val supportedPackages = RecommendListUtil.getRecommendPackages(context)
        val localPackages = allAppInfoList.map { it.packageName }
        // intersect keeps the order of the recommend list. Only the first 10 recommended packages
        // that are present in allAppInfoList are kept.
        val uninstalledInList = supportedPackages
            .intersect(localPackages.toSet())
            .take(10)
        val returnAppInfos = mutableListOf<AppEntry>()
        uninstalledInList.forEach {
            val appInfo = allAppInfoList.firstOrNull { local -> local.packageName == it }?.copyAsLocal()
            if (appInfo != null) {
                returnAppInfos.add(appInfo)
            }
        }
        return returnAppInfos
    }

    private fun registerPackageReceiver(context: Context) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        // With the "package" scheme, each intent's data URI carries the package name.
        filter.addDataScheme("package")

        context.applicationContext.registerReceiverCompat(packageReceiver, filter)
    }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_PACKAGE_ADDED == action || Intent.ACTION_PACKAGE_FULLY_REMOVED == action) {
                val uri = intent.data
                if (uri != null) {
                    // For a URI such as package:x, schemeSpecificPart is x.
                    val packageName = uri.schemeSpecificPart
                    JINFO { "onReceive: action = $action packageName = $packageName " }
                    if (!TextUtils.isEmpty(packageName)) {
                        AddDataBuildUtil.dispatch(context, packageName!!)
                        // The add flag is true only for ACTION_PACKAGE_ADDED, so a full removal
                        // drops the entry.
                        addOrRemovePackage(context, packageName, Intent.ACTION_PACKAGE_ADDED == action, object : FinishCallback {
                            override fun onFinish() {
                                notifyUpdateView(context)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Marker type that notifyCallback switches on. Any other implementation is silently ignored.
     */
    interface Callback {

    }

    private interface FinishCallback: Callback {
        fun onFinish()
    }

    private interface AppInfoListCallback : Callback {
        fun onResult(allAppInfoList: List<AppEntry>)
    }

    /**
     * Public fun interface, so outside callers can pass a lambda to preCache.
     */
    fun interface AllAppInfoCallback : Callback {
        fun onResult(allAppInfoList: List<AppEntry>)
    }

}
