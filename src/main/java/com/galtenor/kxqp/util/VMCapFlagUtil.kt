/*
 * Keeps per-package flag settings, loaded from shared preferences when the instance is built and
 * replaced from a server at most once every two hours, and writes them into the cloned-app manager
 * for each uid and package. computeFlags works on two channels, cap flags and update flags. Each
 * channel first sets the bits the settings want but the sandbox lacks, then clears bits the
 * sandbox has but the settings leave out, and reports the bits it changed. When anything changed,
 * updateFlags either relaunches the package or clears its flags. The bean list is shared state
 * that every computation reads and that a successful pull replaces in place.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.model.VMFlagBean
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import common.CoroutineLauncher
import common.getVersionCode
import common.orEmptyArrayList
import common.orEmptyList
import settings.PackageLists
import download.DownloadManager
import app.analytics.AppLauncher
import app.analytics.GameShortcutManager
import app.network.ApiClient
import org.json.JSONException
import prefs.SharedPrefsUtil
import app.manage.AppInfo
import app.manage.ClonedAppManager
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The constructor is private; the single instance comes from getInstance.
 */
class VMCapFlagUtil private constructor(context: Context) {

    private val appContext: Context
    private val sandbox: ClonedAppManager
    /**
     * Filled in init from the saved JSON and later replaced inside the coroutine that
     * pullFlagConfig launches.
     */
    private val flagBeans = mutableListOf<VMFlagBean>()

    /**
     * Fixed bits that are ORed into the cap channel, but only when the bean's bit 0 is clear. An
     * unlisted package gets 2147483648L (bit 31, the bit isFakePkgFlag tests) if it is
     * single-process, otherwise 0.
     */
    private fun computeCapFlag(context: Context, uid: Int, packageName: String): Long {
        return when (packageName) {
            "com.scopely.monopolygo" -> 9288682822434816L

            "org.microemu.android.model.common.VTUserApplication" -> 34359738368L

            "in.mohalla.sharechat" -> 8589934592L

            else -> {
                if (PackageUtil.isSingleProcess(context, packageName)) {
                    2147483648L
                } else {
                    0L
                }
            }
        }
    }

    /**
     * Extra update-channel bits for listed packages. They are added only when bit 0 of the bean's
     * updateFlags is clear.
     */
    private fun computeSpecialFlag(context: Context, uid: Int, packageName: String): Long {
        return when (packageName) {
            "com.scopely.monopolygo" -> 134217728L
            "com.supercell.clashofclans" -> 67108864L
            "com.supercell.clashroyale" -> 67108864L
            "com.supercell.hayday" -> 67108864L
            else -> 0L
        }
    }

    /**
     * A value of 0 means no override, and checkSandbox then falls back to the bean's own
     * sandboxType.
     */
    private fun getSandboxType(packageName: String): Int {
        return when (packageName) {
            "com.scopely.monopolygo" -> 1
            else -> 0
        }
    }

    private val String.flagBean: VMFlagBean
        get() {
            // Returns the first bean whose name matches. An unconfigured package gets a default
            // bean, so its flags come from VMFlagBean's defaults.
            return flagBeans.find { it.packageName == this } ?: VMFlagBean()
        }

    private fun String.uidPackageKey(uid: Int): String {
        // For example, uid 3 and "a.b" give "3_a.b", so the relaunch marker is kept separately for
        // each cloned user.
        return "${uid}_$this"
    }

    private val Long.isFlag: Boolean
        get() {
            return this != 0L
        }

    // True when bit 0 of the configured flag is not set
    private val Long.not64Flag: Boolean
        get() {
            // `and` binds tighter than `!=`, so this tests (this and 1) != 1. A bean with bit 0
            // set skips the hardcoded additions.
            return this and 1L != 1L
        }

    private val Long.is64Bit: Boolean
        get() {
            // Tests bit 37.
            return this and 0x2000000000L == 0x2000000000L
        }

    private fun String.remove64BitPkg(uid: Int, updateFlag: Long) {
        if (!AppBaseHelper.isSupported()) {
            return
        }
        try {
            // The relaunch path runs when the changed bits include bit 37, when a marker from an
            // earlier attempt is still stored, or for the one listed package.
            if (updateFlag.is64Bit
                || SharedPrefsUtil.getBoolean(
                    appContext,
                    "vm_flag_config",
                    "vm_cap_flag_remove_64bit_pkg_${uidPackageKey(uid)}",
                    false
                )
                || this == "com.scopely.monopolygo"
            ) {
                // Looks for this package among the downloaded apps of this uid. If none matches,
                // neither the relaunch nor the clear happens.
                val appInfoList = DownloadManager.getInstance(appContext).getMDownloadedAppList(-1, uid)
                appInfoList.forEach {
                    if (this == it.packageName) {
                        // The marker is set before the launch and removed after it. If the launch
                        // throws, the marker stays, and the next call takes this path again even
                        // without bit 37.
                        SharedPrefsUtil.putBoolean(
                            appContext,
                            "vm_flag_config",
                            "vm_cap_flag_remove_64bit_pkg_${uidPackageKey(uid)}",
                            true
                        )
                        GameShortcutManager.launchGameWithPreStart(appContext, it, false)
                        SharedPrefsUtil.remove(
                            appContext,
                            "vm_flag_config",
                            "vm_cap_flag_remove_64bit_pkg_${uidPackageKey(uid)}"
                        )
                        return
                    }
                }
            } else {
                // Any other change just clears the package's flags in the manager.
                sandbox.clearPackageFlags(uid, this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears cap bits that are set in the sandbox but absent from flag. Bits inside 0x820fffffL
     * (bits 0–19, 25 and 31) are never cleared here. It returns the cleared bits, or 0 when there
     * is nothing to clear, the apply fails, or an exception occurs.
     */
    private fun clearFlagsPrimary(
        uid: Int,
        packageName: String,
        flag: Long
    ): Long {
        // For example, if flag is 0, this selects every bit outside the protected mask.
        // Intersecting it with oldFlag then leaves only the bits actually present.
        val clearFlag =
            flag.inv() and 0x820fffffL.inv()
        if (clearFlag.isFlag) {
            try {
                val oldFlag = sandbox.getCapFlags(uid, packageName)
                val singleClearFlag =
                    clearFlag and oldFlag and 0x820fffffL.inv()
                var result = false
                if (singleClearFlag.isFlag) {
                    // Passing true as the last argument is the clearing form of the call.
                    // updateFlagsPrimary passes false to set bits.
                    result = sandbox.applyCapFlags(uid, packageName, singleClearFlag, true)
                }
                if (result) {
                    return singleClearFlag
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0L
    }

    /**
     * Same pattern for update flags, except that only bits 0–19 are protected.
     */
    private fun clearFlagsSecondary(
        uid: Int,
        packageName: String,
        flag: Long
    ): Long {
        var result1 = false
        val clearFlag =
            flag.inv() and 0xfffffL.inv()
        if (clearFlag.isFlag) {
            try {
                val oldFlag = sandbox.getUpdateFlags(uid, packageName)
                val singleClearFlag =
                    clearFlag and oldFlag
                if (singleClearFlag.isFlag) {
                    result1 = sandbox.applyUpdateFlags(uid, packageName, singleClearFlag, true)
                }
                if (result1) {
                    return singleClearFlag
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0L
    }

    /**
     * Sets the bits of flag above bit 19 that the sandbox lacks. For example, flag 0x300000 with
     * old 0x100000 gives 0x200000, which is applied and returned.
     */
    private fun updateFlagsPrimary(
        uid: Int,
        packageName: String,
        flag: Long
    ): Long {
        val capFlag =
            flag and 0xfffffL.inv()
        if (capFlag.isFlag) {
            try {
                val oldFlag = sandbox.getCapFlags(uid, packageName)
                val clearFlag =
                    capFlag and oldFlag.inv()
                var result = false
                if (clearFlag.isFlag) {
                    result = sandbox.applyCapFlags(uid, packageName, clearFlag, false)
                }
                if (result) {
                    return clearFlag
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0L
    }

    /**
     * Same as updateFlagsPrimary but reads and applies update flags. It returns 0 when nothing is
     * missing, the apply fails, or an exception occurs.
     */
    private fun updateFlagsSecondary(
        uid: Int,
        packageName: String,
        flag: Long
    ): Long {
        var result2 = false
        val updateFlag =
            flag and 0xfffffL.inv()
        if (updateFlag.isFlag) {
            try {
                val oldFlag = sandbox.getUpdateFlags(uid, packageName)
                val clearFlag =
                    updateFlag and oldFlag.inv()
                if (clearFlag.isFlag) {
                    result2 = sandbox.applyUpdateFlags(uid, packageName, clearFlag, false)
                }
                if (result2) {
                    return clearFlag
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 0L
    }

    fun updateFlags(uid: Int, packageName: String) {
        // The result mixes bits from both channels, so only the nonzero check and bit 37 matter to
        // remove64BitPkg.
        val flag = computeFlags(uid, packageName)
        if (flag.isFlag) {
            packageName.remove64BitPkg(uid, flag)
        }
    }

    private fun String.computeFlagsPrimary(uid: Int): Long {
        val flagBean = flagBean
        // Configured bits 0–19, 25 and 31 are dropped, so bit 31 can only come from
        // computeCapFlag.
        var updateFlag = flagBean.capFlags and 0x820fffffL.inv()
        if (flagBean.capFlags.not64Flag) {
            updateFlag = updateFlag or computeCapFlag(appContext, uid, this)
        }
        // Setting runs before clearing. Bits that are wanted are never candidates for clearing, so
        // the two results never overlap.
        val result1 = updateFlagsPrimary(uid, this, updateFlag)
        val result2 = clearFlagsPrimary(uid, this, updateFlag)
        return result1 or result2
    }

    private fun String.computeFlagsSecondary(uid: Int): Long {
        val flagBean = flagBean
        // Not masked here; the helpers drop bits 0–19 when setting and protect them when clearing.
        var updateFlag = flagBean.updateFlags
        if (flagBean.updateFlags.not64Flag) {
            updateFlag = updateFlag or computeSpecialFlag(appContext, uid, this)
        }
        val result2 = updateFlagsSecondary(uid, this, updateFlag)
        val result4 = clearFlagsSecondary(uid, this, updateFlag)
        return result2 or result4
    }

    /**
     * Returns 0 on unsupported devices or when no bit changed. Unlike updateFlags, it never
     * relaunches or clears the package.
     */
    fun computeFlags(uid: Int, packageName: String): Long {
        if (!AppBaseHelper.isSupported()) {
            return 0L
        }
        val result1 = packageName.computeFlagsPrimary(uid)
        val result2 = packageName.computeFlagsSecondary(uid)
        return result1 or result2
    }

    fun checkSandbox(uid: Int, packageName: String) {
        if (!AppBaseHelper.isSupported()) {
            return
        }
        val flagBean = packageName.flagBean
        val sandboxType = if (flagBean.capFlags.not64Flag) {
            // A nonzero hardcoded type wins only when bit 0 of the bean's capFlags is clear.
            getSandboxType(packageName).takeIf { it != 0 } ?: flagBean.sandboxType
        } else {
            flagBean.sandboxType
        }
        try {
            val originValue = sandbox.readSandboxType(uid, packageName)
            "checkSandbox: uid = $uid packageName = $packageName type = $originValue=>$sandboxType"
            // The sandbox is written only when the stored type differs.
            if (originValue != sandboxType) {
                sandbox.writeSandboxType(uid, packageName, sandboxType)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshAllFlags() {
        if (!AppBaseHelper.isSupported()) {
            return
        }
        // Users 0 to the maximum, inclusive. A negative maximum yields no apps.
        val maxInstantUser = AppLauncher.getMaxUid(appContext)
        val appInfoList = mutableListOf<AppInfo>()
        if (maxInstantUser >= 0) {
            for (user in 0..maxInstantUser) {
                appInfoList.addAll(DownloadManager.getInstance(appContext).getMDownloadedAppList(-1, user))
            }
        }
        appInfoList.forEach {
            val uid = it.getUid()
            val packageName = it.packageName
            // Each app may be relaunched or have its flags cleared, depending on what changed.
            updateFlags(uid, packageName)
        }
    }

    /**
     * Keeps only beans for visible installed packages whose installed version passes the cap
     * version check, the update version check, or both. The beans it keeps are modified in place.
     */
    private fun filterInstalledBeans(allBeans: List<VMFlagBean>): List<VMFlagBean> {
        val installedPkgs = InstalledAppFilter.getVisiblePackageNames(appContext)
        val newBeans = allBeans.filter {
            it.packageName in installedPkgs
        }.filter {
            var result1 = false
            var result2 = false
            // Lazy, so the version is looked up only when a range or list needs it. A missing
            // package gives 0, which fails any nonzero minimum.
            val versionCode by lazy {
                ApkParser.getPackageInfo(appContext, it.packageName)?.getVersionCode()
                    ?: 0L
            }
            if (TextUtils.isEmpty(it.versionCodes)) {
                // A bound of 0 means no limit. For example, minCode 100 and maxCode 0 accept
                // version 150.
                result1 = if (it.minCode != 0L && versionCode < it.minCode) {
                    false
                } else if (it.maxCode != 0L && versionCode > it.maxCode) {
                    false
                } else {
                    true
                }
            } else {
                // An exact-match list separated by underscores. For example, "101_105" accepts 105
                // but not 103.
                result1 = versionCode.toString() in it.versionCodes.split("_")
            }
            if (!result1) {
                // A failed cap check zeroes both flag sets. The bean can still survive on the
                // update check, which keeps its updateType.
                it.capFlags = 0L
                it.updateFlags = 0L
            }
            // Emptied so the saved JSON does not keep the version list.
            it.versionCodes = ""
            if (TextUtils.isEmpty(it.updateCodes)) {
                if (it.updateMin != 0L && versionCode < it.updateMin) {
                    result2 = false
                } else if (it.updateMax != 0L && versionCode > it.updateMax) {
                    result2 = false
                } else {
                    result2 = true
                }
            } else {
                result2 = versionCode.toString() in it.updateCodes.split("_")
            }
            it.updateCodes = ""
            if (!result2) {
                it.updateType = 0
            }
            result1 || result2
        }
        return newBeans
    }

    fun checkFakePackages(uid: Int) {
        PackageLists.fakePackageNames.forEach { packageName ->
            try {
                val flag = sandbox.getCapFlags(uid, packageName)
                // Only packages whose cap flags lack bit 31 are recomputed.
                if (!flag.isFakePkgFlag) {
                    computeFlags(uid, packageName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val Long.isFakePkgFlag: Boolean
        get() {
            return this and 0x80000000L == 0x80000000L
        }

    fun pullFlagConfig() {
        val lastPullTime = SharedPrefsUtil.getLong(
            appContext,
            "vm_flag_config",
            "vm_cap_flag_last_pull_time",
            0L
        )
        // abs() means a timestamp in the future also suppresses the pull until the clock passes it
        // by two hours.
        if (abs(System.currentTimeMillis() - lastPullTime) <= TimeUnit.HOURS.toMillis(2)) {
            return
        }
        CoroutineLauncher.launch {
            runCatching {
                val responseData =
                    ApiClient.httpsService.queryVirtualAttri(buildRequestContent(appContext))
                "pullFlagConfig: onSuccess: responseData = $responseData"
                // Stored before checking isSuccess, so an unsuccessful response also starts a new
                // two-hour wait. An exception thrown before this line does not.
                SharedPrefsUtil.putLong(
                    appContext,
                    "vm_flag_config",
                    "vm_cap_flag_last_pull_time",
                    System.currentTimeMillis()
                )
                if (responseData.isSuccess()) {
                    responseData.data.orEmptyArrayList().filterNotNull().run {
                        filterInstalledBeans(this)
                    }.takeIf {
                        // An unchanged list causes no save and no refresh.
                        it != flagBeans
                    }?.run {
                        flagBeans.clear()
                        flagBeans.addAll(this)
                        val flagJson =
                            JsonUtil.getAdapterGson()
                                .toJson(flagBeans, object : TypeToken<List<VMFlagBean>>() {}.type)
                        SharedPrefsUtil.putString(
                            appContext,
                            "vm_flag_config",
                            "flag_bean_json",
                            flagJson
                        )
                        // Runs after the new list is saved, so every downloaded app is reconciled
                        // against it.
                        refreshAllFlags()
                    }
                }
            }.onFailure {
                "pullFlagConfig: onError: throwable = $it"
            }
        }
    }

    @Suppress("unused")
    fun Long.toBinaryString(): String {
        val result = StringBuilder(64)
        for (i in 63 downTo 0) {
            result.append((this ushr i) and 0b1L)
        }
        val str = result.toString().trimStart('0')
        return str.ifEmpty { "0" }
    }

    companion object {

        private lateinit var mUtil: VMCapFlagUtil

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VMCapFlagUtil {
            // Only the first caller's context is used; later contexts are ignored.
            if (!::mUtil.isInitialized) {
                mUtil = VMCapFlagUtil(context)
            }
            return mUtil
        }

        private fun buildRequestContent(context: Context): String {
            // If a put throws, the JSON is still returned without the remaining fields.
            val requestJson = RequestParamsBuilder.buildBaseParams(context).apply {
                try {
                    put("full_list", "20230928")
                    put("key", "blacklist")
                    put("apiver", 5)
                    put("imported", true)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return requestJson.toString()
        }
    }

    init {
        // sandbox and appContext are assigned before the preference read, which needs appContext.
        sandbox = ClonedAppManager.getInstance()
        appContext = context.applicationContext
        val vmFlagConfig = SharedPrefsUtil.getString(
            appContext, "vm_flag_config", "flag_bean_json", ""
        )
        val parsedBeans = try {
            JsonUtil.getGson()
                .fromJson<List<VMFlagBean?>>(vmFlagConfig, object : TypeToken<List<VMFlagBean>>() {}.type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
        // A parse error or a null result leaves flagBeans empty. Null entries are dropped.
        parsedBeans.orEmptyList().filterNotNull().toMutableList().run {
            flagBeans.addAll(this)
        }
    }
}
