/*
 * Keeps a list of package names, made of a fixed built-in set plus a server-supplied list stored
 * in DataStore, and answers membership and eligibility checks against it. The in-memory list is
 * built lazily on first read and rebuilt whenever the stored list reports a change.
 * requestMicroGList fetches the server list and allows one successful fetch per two hours.
 */
package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore
import common.CoroutineLauncher
import app.manage.ClonedAppManager
import app.network.ApiClient
import app.prefs.PlainPreference
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object MicroGPackageFilter {

    /**
     * Created on first access. The change listener is registered at the same time, so it exists
     * only after the list has first been read.
     */
    @get:JvmName("lazyMicroGListState")
    private val microGListState: PlainPreference<List<String>> by lazy(::createMicroGListState)

    private fun createMicroGListState(): PlainPreference<List<String>> {
        val default = { buildDefaultMicroGList() }
        val state = PlainPreference(default())
        // The listener recomputes the whole list from the built-in names plus the current stored
        // list, so entries removed on the server drop out too.
        DataStore.microGPackageList().addListener { refreshMicroGList(state, default) }
        return state
    }

    private fun buildDefaultMicroGList(): List<String> {
        return listOf( // 内置的包名列表，再加上云端下发的列表
            "com.whatsapp",
            "com.android.chrome",
            "com.netease.newspike",
            "com.ss.android.ugc.trill",
            "com.wejoy.weplay.ar",
            "com.ea.gp.fifamobile",
            "com.hellotalk",
            "com.live.soulchill",
            "com.fun.share",
            "com.xparty.androidapp",
            "com.blockchainvault",
            "com.scopely.monopolygo"
        ) + DataStore.microGPackageList().load()
    }

    private fun refreshMicroGList(state: PlainPreference<List<String>>, default: () -> List<String>) {
        state.setValue(default())
    }

    private fun getMicroGListState(): PlainPreference<List<String>> {
        return microGListState
    }

    private fun containsInMicroGList(packageName: String): Boolean {
        return getMicroGListState().readValue().contains(packageName)
    }

    /**
     * Requires a supported environment and ApkParser availability for this package; the package
     * need not be in the list.
     */
    private fun isPackageAllowed(context: Context, packageName: String): Boolean {
        return AppBaseHelper.isSupported() && ApkParser.isAvailable(context, packageName)
    }

    fun isInMicroGList(packageName: String): Boolean {
        return containsInMicroGList(packageName)
    }

    //判断该uid下的GMS是否安装在本应用的目录中
    fun isGmsOwnedByUid(context: Context, uid: Int): Boolean {
        // Looks up GMS under the given uid. A missing package, applicationInfo or sourceDir yields
        // false; otherwise the result is whether the APK path contains this app's package name.
        return (ClonedAppManager.getInstance().let { clonedManager ->
            clonedManager.getPackageInfo(uid, "com.google.android.gms", 0)
        })?.applicationInfo?.let { info ->
            info.sourceDir?.contains(context.packageName) == true
        } == true
    }

    //判断addPackageName是否在MicroG列表，且packageName满足条件
    fun isAllowedPair(
        context: Context,
        addPackageName: String,
        packageName: String
    ): Boolean {
        // addPackageName is checked against the list and packageName against isPackageAllowed, and
        // the two may be different packages.
        return isInMicroGList(addPackageName) && isPackageAllowed(context, packageName)
    }

    // 请求MicroG应用清单
    fun requestMicroGList() {
        CoroutineLauncher.launch {
            runCatching {
                // Because of abs, a stored time up to two hours in the future also skips the
                // request. For example, a success 90 minutes ago skips the fetch, while one 121
                // minutes ago allows it.
                if (abs(System.currentTimeMillis() - DataStore.microGRequestTime().read()) <= TimeUnit.HOURS.toMillis(2)) {
                    // 2小时内不重复请求
                    return@launch
                }
                val responseData = ApiClient.primaryService.requestMicoGList()
                LogUtil.i("MicroGUtil", "requestMicoGList: onSuccess: responseData = $responseData")
                if (responseData.isSuccess()) {
                    // The list is saved before the timestamp, so if saving throws, no time is
                    // recorded and the next call retries.
                    DataStore.microGPackageList().save(responseData.data)
                    DataStore.microGRequestTime().write(System.currentTimeMillis())
                }
            }.onFailure {
                // Any exception from the time read, the request or the save is only logged, and
                // the coroutine ends without retrying.
                LogUtil.i("MicroGUtil", "requestMicoGList: onError: throwable = $it")
            }
        }
    }

}
