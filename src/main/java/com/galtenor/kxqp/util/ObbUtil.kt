/*
 * Decides per package whether obb files are redirected for cloned apps. It also runs an obb update
 * from the server check through download and merge into a per-package folder. Server package lists
 * are stored in shared preferences by init and read lazily into mObbList and mAssetsList, which
 * setupVirtualPaths and hasObbForPackage rely on. checkObbUpdate registers a DownloadInfo in
 * downloadInfos and calls checkCurrState, which dispatches on its state. startDownloadService and
 * markMerging run in the background and feed their result back through setStateAndProcess, so a
 * task moves NORMAL, DOWNLOADING, DOWNLOAD_SUCCESS, MERGING and ends in COMPLETE or FATAL_ERROR.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import app.downloader.Downloader
import app.downloader.DownloaderConfig
import core.DownloadRequest
import com.galtenor.kxqp.model.ObbInfo
import com.galtenor.kxqp.model.ObbInfoResponse
import com.galtenor.kxqp.permission.PermissionChecker
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import ext.launchBackground
import ext.launchMain
import ext.settingCopyOf
import gamelaunch.ObbConfigState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.takeWhile
import app.manage.ClonedAppManager
import app.network.ApiClient
import org.json.JSONObject
import prefs.SharedPrefsUtil
import settings.PackageLists

object ObbUtil {

    /**
     * Set on the first getCacheDir call and reused for the rest of the process, so the external
     * files folder is resolved once.
     */
    private lateinit var mCacheDir : String

    /**
     * Filled once per process by loadObbList and loadAssetsList from preferences; later writes by
     * requestObbList do not reach these fields while the process lives.
     */
    private lateinit var mObbList: List<String>
    private lateinit var mAssetsList: List<String>

    /**
     * Last shown dialog of each kind; each show overwrites its field, and dismissDialogs reaches
     * only the update, download and merge ones.
     */
    private var confirmDialog: Dialog? = null
    private var updateDialog: Dialog? = null
    private var downloadDialog: Dialog? = null
    private var mergeDialog: Dialog? = null
    internal var errorDialog: Dialog? = null
    /** The open obb download progress dialog (showProgressDialogCoroutine). */
    internal var permissionDialog: Dialog? = null

    /**
     * One current DownloadInfo per package name; checkObbUpdate replaces the entry, COMPLETE and
     * FATAL_ERROR remove it, and isDownloadInfoStale compares against it by reference.
     */
    private val downloadInfos = mutableMapOf<String, DownloadInfo>()

    /**
     * Per-package update task: the obbs to fetch, progress and state flows read by the dialogs,
     * and the caller's onNext/onCancel, which complete or abort fire and then clear.
     */
    class DownloadInfo(val packageName: String,
                       val mainObbInfo: ObbInfo,
                       patchObbInfo: ObbInfo?,
                       private var onNext: () -> Unit,
                       private var onCancel: () -> Unit) {

        //key => "main" / "patch"
        val obbInfos = if (patchObbInfo != null) {
            mapOf("main" to mainObbInfo, "patch" to patchObbInfo)
        } else {
            mapOf("main" to mainObbInfo)
        }
        // Example: a 300-byte main and no patch give 300; adding a 50-byte patch gives 350.
        val totalSize: Long = mainObbInfo.totalSize + (patchObbInfo?.totalSize ?: 0L)
        // Bytes reported per key "main"/"patch" by the download listener; downloadedBytes sums
        // both, so progress spans the whole task.
        val fileSizes = mutableMapOf<String, Long>()
        val downloadedBytes: Long
            get() = fileSizes.values.sum()
        // Fed with downloadedBytes; observeDownloading turns it into a percent of totalSize.
        val progress = MutableStateFlow(0L)
        val state = MutableStateFlow(DownloadState.NORMAL)
        val userState = TaskRunner()

        // Inside userState.run, calls onCancel, then swaps both callbacks for no-ops, so a later
        // abort or complete cannot fire either original callback again.
        fun abort() {
            userState.run {
                onCancel.invoke()
                onNext = {}
                onCancel = {}
            }
        }

        // Same pattern as abort but with onNext; reached when the state becomes COMPLETE.
        fun complete() {
            userState.run {
                onNext.invoke()
                onNext = {}
                onCancel = {}
            }
        }

        // Cancels whatever userState holds before installing the new callbacks.
        fun updateCallbacks(onNext: () -> Unit, onCancel: () -> Unit) {
            userState.cancelAll()
            this.onNext = onNext
            this.onCancel = onCancel
        }
    }

    /**
     * Download errors can be retried from the error dialog; COMPLETE and FATAL_ERROR end the task
     * and drop it from downloadInfos.
     */
    enum class DownloadState {
        NORMAL,
        DOWNLOADING,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_ERROR_NETWORK,
        DOWNLOAD_ERROR_OTHER,
        MERGING,
        COMPLETE,
        FATAL_ERROR,
    }

    @JvmStatic
    fun init(context: Context) {
        // The package list is fetched only on API 30 and later; on older versions the preferences
        // keep whatever they held.
        if (SdkVersionChecks.isAtLeastSdk30()) {
            requestObbList(context)
        }
    }

    // Requests the list at most once per "get_interval" seconds
    private fun requestObbList(context: Context) {
        val interval = SharedPrefsUtil.getLong(
            context,
            OBB_CONFIG_SP,
            "get_interval",
            TimeUnit.HOURS.toSeconds(1L)
        )
        // A negative stored interval falls back to one hour. Example: stored -1 gives 3600 s, and
        // a last fetch 600 000 ms ago lies within 3 600 000 ms, so nothing is requested. abs also
        // skips when the stored time is ahead of the clock by less than the interval.
        val getInterval = if (interval < 0) {
            TimeUnit.HOURS.toSeconds(1L)
        } else {
            interval
        }
        val lastTime = SharedPrefsUtil.getLong(context, OBB_CONFIG_SP, "get_last_time", 0L)
        if (abs(System.currentTimeMillis() - lastTime) <= TimeUnit.SECONDS.toMillis(getInterval)) {
            return
        }
        launchBackground {
            try {
                val responseData = ApiClient.primaryService.listObbPackages(JSONObject())
                // Lists and timestamp are written only on success, so a failed or thrown request
                // leaves get_last_time unchanged and the next init tries again.
                if (responseData.isSuccess()) {
                    val data = responseData.data
                    SharedPrefsUtil.putString(context, OBB_CONFIG_SP, "obb_list", JsonUtil.toJsonString(data.obbList))
                    SharedPrefsUtil.putString(context, OBB_CONFIG_SP, "assets_list", JsonUtil.toJsonString(data.assetsList))
                    SharedPrefsUtil.putLong(context, OBB_CONFIG_SP, "get_interval", data.getInterval)
                    SharedPrefsUtil.putLong(context, OBB_CONFIG_SP, "get_last_time", System.currentTimeMillis())
                }
            } catch (e: Exception) {
                Log.d("ObbUtil", "requestObbList: onError: e = $e")
            }
        }
    }

    /**
     * Three cases: the single hard-coded package name gets only the obb redirect when obb handling
     * is enabled; a package with obb support gets both the obb and the external storage redirect;
     * any other package has both cleared.
     */
    fun setupVirtualPaths(context: Context, uid: Int, packageName: String) {
        if ("com.android.vending" == packageName && isObbEnabled(context)) {
            setObbCachePath(context, uid, packageName)
        } else if (hasObbForPackage(context, packageName)) {
            setObbCachePath(context, uid, packageName)
            setVirtualExternalStoragePath(context, uid, packageName)
        } else {
            clearObbCachePath(uid, packageName)
            clearVirtualExternalStoragePath(uid, packageName)
        }
    }

    /**
     * Writes null only when a path is currently set; any exception from ClonedAppManager is
     * printed and swallowed, leaving the old value.
     */
    private fun clearObbCachePath(uid: Int, packageName: String) {
        Log.d("ObbUtil", "clearObbCachePath: uid = $uid packageName = $packageName")
        try {
            val packageVirtualObbPath = ClonedAppManager.getInstance().getPackageVirtualObbPath(uid, packageName)
            Log.d("ObbUtil", "clearObbCachePath: packageVirtualObbPath = $packageVirtualObbPath")
            if (packageVirtualObbPath != null) {
                val result = ClonedAppManager.getInstance().setPackageVirtualObbPath(uid, packageName, null)
                Log.d("ObbUtil", "clearObbCachePath: result = $result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearVirtualExternalStoragePath(uid: Int, packageName: String) {
        Log.d("ObbUtil", "clearVirtualExternalStoragePath: uid = $uid packageName = $packageName")
        try {
            val packageVirtualExternalStoragePath =
                ClonedAppManager.getInstance().getPackageVirtualExternalStoragePath(uid, packageName)
            Log.d(
                "ObbUtil",
                "clearVirtualExternalStoragePath: packageVirtualExternalStoragePath = $packageVirtualExternalStoragePath"
            )
            if (packageVirtualExternalStoragePath != null) {
                val result = ClonedAppManager.getInstance().setPackageVirtualExternalStoragePath(uid, packageName, null)
                Log.d("ObbUtil", "clearVirtualExternalStoragePath: result = $result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the current path first and writes only when it differs from the relative Android/obb
     * path of this app, so repeated launches cost one read.
     */
    private fun setObbCachePath(context: Context, uid: Int, packageName: String) {
        Log.d("ObbUtil", "setObbCachePath: uid = $uid packageName = $packageName")
        try {
            val packageVirtualObbPath = ClonedAppManager.getInstance().getPackageVirtualObbPath(uid, packageName)
            Log.d("ObbUtil", "setObbCachePath: packageVirtualObbPath = $packageVirtualObbPath")
            val virtualObbPath = getVirtualObbPath(context)
            if (virtualObbPath != packageVirtualObbPath) {
                val result = ClonedAppManager.getInstance().setPackageVirtualObbPath(uid, packageName, virtualObbPath)
                Log.d("ObbUtil", "setObbCachePath: result = $result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same compare-then-write pattern, using the app's files/sdcard folder under Android/data.
     */
    private fun setVirtualExternalStoragePath(context: Context, uid: Int, packageName: String) {
        Log.d("ObbUtil", "setVirtualExternalStoragePath: uid = $uid packageName = $packageName")
        try {
            val packageVirtualExternalStoragePath =
                ClonedAppManager.getInstance().getPackageVirtualExternalStoragePath(uid, packageName)
            Log.d(
                "ObbUtil",
                "setVirtualExternalStoragePath: packageVirtualExternalStoragePath = $packageVirtualExternalStoragePath"
            )
            val virtualExternalStoragePath = getVirtualExternalStoragePath(context)
            if (virtualExternalStoragePath != packageVirtualExternalStoragePath) {
                val result = ClonedAppManager.getInstance()
                    .setPackageVirtualExternalStoragePath(uid, packageName, virtualExternalStoragePath)
                Log.d("ObbUtil", "setVirtualExternalStoragePath: result = $result")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plain substring test against the cache folder; a null path gives false.
     */
    fun isInCacheDir(context: Context, path: String?): Boolean {
        return path?.contains(getCacheDir(context)) == true
    }

    /**
     * Packages without obb support, a missing server answer or an answer without a main entry go
     * straight to onNext. An invalid answer calls onCancel. Otherwise the task is registered and
     * continues in checkCurrState.
     */
    fun checkObbUpdate(context: Context, config: ObbConfigState, onNext: () -> Unit, onCancel: () -> Unit) {
        fun logTag() = "checkObbUpdate: "
        // Destructuring takes the first component of config; load() runs before packageName is
        // read, and a null name throws.
        val (appInfo) = config
        appInfo.load()
        val packageName = appInfo.packageName!!
        if (!hasObbForPackage(context, packageName)) {
            onNext.invoke()
            return
        }
        launchBackground {
            val obbUpdateResponse = getObbInfo(
                context, packageName, config.appInfo.versionCode, config.appInfo.obbVersionCode
            )
            val mainInfo = obbUpdateResponse?.mainInfo
            if (obbUpdateResponse == null || mainInfo == null) {
                onNext.invoke()
                return@launchBackground
            }
            if (!isObbInfoValid(obbUpdateResponse)) {
                onCancel.invoke()
                return@launchBackground
            }
            val info = DownloadInfo(packageName, mainInfo, obbUpdateResponse.patchInfo, onNext, onCancel)
            // Replacing the map entry makes any earlier DownloadInfo for this package stale, so
            // its pending steps stop at checkCurrState.
            downloadInfos[packageName] = info
            checkCurrState(context, info)
        }
    }

    /**
     * True only when the package is listed (server list or PackageLists.gameBlacklist) and
     * canUseObb holds.
     */
    fun hasObbForPackage(context: Context, packageName: String) : Boolean {
        return isObbInList(context, packageName) && isObbEnabled(context)
    }

    /**
     * Loads the assets list on first use; packages in a built-in list from PackageLists also
     * count.
     */
    fun isPackageInAssets(context: Context, packageName: String) : Boolean {
        loadAssetsList(context)
        return mAssetsList.contains(packageName) || PackageLists.konamiPackages.contains(packageName)
    }

    /**
     * Example: cache folder ".../files/gpApp/" and package "a.b" give ".../files/gpApp/a.b/apk/".
     */
    fun getApkDir(context: Context, packageName: String): String = "${getPackageCacheDir(context, packageName)}apk/"

    /**
     * startDownloadService and markMerging both build this from the obb name, so the merge reads
     * exactly the folder the parts were written to.
     */
    fun getTempDir(context: Context, name: String): String {
        return "${getDownloadDir(context)}temp/$name/"
    }

    /**
     * Sends the package, the app version and the current obb version; a failed response or any
     * exception yields null, which checkObbUpdate treats as nothing to update.
     */
    private suspend fun getObbInfo(context: Context, packageName: String, versionCode: Long, obbVersionCode: Long): ObbInfoResponse? {
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("app_pkg", packageName)
            jsonObject.put("app_ver", versionCode)
            jsonObject.put("resource_ver", obbVersionCode)
            val responseData = ApiClient.timeoutService.checkObbV2(jsonObject)
            Log.d("ObbUtil", "getObbInfo: onSuccess: responseData = $responseData")
            if (responseData.isSuccess()) {
                responseData.data
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d("ObbUtil", "getObbInfo: onError: e = $e")
            null
        }
    }

    private fun getPackageCacheDir(context: Context, packageName: String): String = "${getCacheDir(context)}$packageName/"

    /**
     * Resolved once from the external files subfolder "gpApp" with a trailing slash, so the other
     * paths can append names directly.
     */
    private fun getCacheDir(context: Context): String = if (::mCacheDir.isInitialized) mCacheDir else (context.getExternalFilesDir("gpApp")?.toString() + "/").apply {
        mCacheDir = this
    }

    fun getIconPath(context: Context, packageName: String): String = "${getPackageCacheDir(context, packageName)}image/icon.png"

    /**
     * Needs API 30 or later, plus either no WRITE_EXTERNAL_STORAGE grant or a failed write probe
     * in the shared obb folder.
     */
    fun canUseObb(context: Context) = SdkVersionChecks.isAtLeastSdk30() && (lacksStoragePermission(context) || isAccessLimited(context))

    private fun getDownloadDir(context: Context): String {
        val file = context.getExternalFilesDir(null)
        return "${file?.path}/download/obb/"
    }

    /**
     * Relative path without a leading slash, handed to ClonedAppManager as the obb redirect.
     */
    private fun getVirtualObbPath(context: Context) = "Android/obb/${context.packageName}"

    private fun getVirtualExternalStoragePath(context: Context) = "Android/data/${context.packageName}/files/sdcard/"

    /**
     * Final home of merged obbs: <obbDir>/gameplugins/<package>/.
     */
    private fun getGamePluginsPath(context: Context, packageName: String): String {
        return "${context.obbDir}/gameplugins/$packageName/"
    }

    fun markMerging(context: Context, downloadInfo: DownloadInfo) {
        fun logTag() = "mergeOrCopyFile: "
        // getAndUpdate sets MERGING atomically and returns the old value, so when checkCurrState
        // comes here again during a merge, the repeat call returns at once and only one merge
        // runs.
        val prev = downloadInfo.state.getAndUpdate { DownloadState.MERGING }
        if (prev == DownloadState.MERGING) return
        launchBackground {
            // The parts of each obb are joined in order next to the target, checked against the
            // declared size and renamed into place; older main/patch files of the package go.
            val next = try {
                val dir = File(getGamePluginsPath(context, downloadInfo.packageName)).apply { mkdirs() }
                for ((key, info) in downloadInfo.obbInfos) {
                    // A null name throws inside the try and ends as FATAL_ERROR.
                    val name = info.name!!
                    val partsDir = File(getTempDir(context, name))
                    val joined = File(dir, "$name.tmp")
                    // Parts are read as files 0..n-1 in index order, the same names
                    // startDownloadService wrote.
                    joined.outputStream().use { out ->
                        info.files.indices.forEach { i -> File(partsDir, "$i").inputStream().use { it.copyTo(out) } }
                    }
                    // Example: parts of 100 and 50 bytes with totalSize 150 pass; a joined length
                    // of 140 deletes the temp file and throws, giving FATAL_ERROR.
                    if (joined.length() != info.totalSize) {
                        joined.delete()
                        throw java.io.IOException("$name: ${joined.length()} of ${info.totalSize} bytes")
                    }
                    // The pattern also matches a file already bearing the target name, so that
                    // file is removed before the rename.
                    dir.listFiles()?.filter { it.name.startsWith("$key.") && it.name.endsWith(".${downloadInfo.packageName}.obb") }
                        ?.forEach { it.delete() }
                    if (!joined.renameTo(File(dir, name))) throw java.io.IOException("cannot move $joined")
                    // Temp parts are removed only after a successful rename, so a failure earlier
                    // in the loop keeps them.
                    partsDir.deleteRecursively()
                }
                DownloadState.COMPLETE
            } catch (e: Exception) {
                Log.d("ObbUtil", "${logTag()} e = $e")
                DownloadState.FATAL_ERROR
            }
            // Feeds the result back into checkCurrState, which shows the complete or failure
            // dialog.
            next.setStateAndProcess(context, downloadInfo)
        }
    }

    /**
     * Central dispatcher, re-entered after every state change; it does nothing for a task no
     * longer registered in downloadInfos.
     */
    private fun checkCurrState(context: Context, downloadInfo: DownloadInfo) {
        val currState = downloadInfo.state.value
        fun logTag() = "checkCurrState: currState = $currState userState = ${downloadInfo.userState.isActive()}"
        if (isDownloadInfoStale(downloadInfo)) return
        when(currState) {
            DownloadState.NORMAL -> {
                // OK starts the progress dialog and the download; cancel aborts, which calls the
                // caller's onCancel.
                showDownloadDialog(context, downloadInfo.totalSize, {
                    observeDownloading(context, downloadInfo, downloadInfo::abort)
                    startDownloadService(context, downloadInfo)
                }, downloadInfo::abort)
            }
            DownloadState.DOWNLOADING -> {
                // Only re-attaches a progress dialog; the running download keeps feeding progress.
                observeDownloading(context, downloadInfo, downloadInfo::abort)
            }
            DownloadState.DOWNLOAD_ERROR_NETWORK, DownloadState.DOWNLOAD_ERROR_OTHER -> {
                launchMain {
                    downloadDialog?.dismiss()
                }
                // The retry dialog appears only while userState.isActive() reports true; otherwise
                // the progress dialog is just dismissed.
                if (downloadInfo.userState.isActive()) {
                    showDownloadErrorDialog(context, downloadInfo, {
                        observeDownloading(context, downloadInfo, downloadInfo::abort)
                        startDownloadService(context, downloadInfo)
                    }, downloadInfo::abort)
                }
            }

            // An indeterminate, non-cancelable dialog covers the merge; the MERGING state also
            // lands here, and markMerging ignores the repeat call.
            DownloadState.DOWNLOAD_SUCCESS, DownloadState.MERGING -> {
                launchMain {
                    downloadDialog?.dismiss()
                    mergeDialog = ProgressDialog(context).apply {
                        isIndeterminate = true
                        setCancelable(false)
                        show()
                    }
                }
                markMerging(context, downloadInfo)
            }

            DownloadState.COMPLETE -> {
                // Removed before the callback, so the task is no longer current once onNext runs.
                downloadInfos.remove(downloadInfo.packageName)
                launchMain {
                    showCompleteDialog(context)
                }
                downloadInfo.complete()
            }

            DownloadState.FATAL_ERROR -> {
                downloadInfos.remove(downloadInfo.packageName)
                launchMain {
                    checkFailureDialog(context)
                }
                // abort ends the flow through the caller's onCancel.
                downloadInfo.abort()
            }
        }
    }

    private fun DownloadState.setStateAndProcess(context: Context, downloadInfo: DownloadInfo) {
        // Writes the state before dispatching, so checkCurrState reads the new value.
        downloadInfo.state.value = this
        checkCurrState(context, downloadInfo)
    }

    private fun showDownloadDialog(context: Context, size: Long, onNext: () -> Unit, onCancel: () -> Unit) {
        launchMain {
            // Shows only the formatted total size; with setCancelable(false), the dialog closes
            // only through its buttons.
            confirmDialog = AlertDialog.Builder(context)
                .setMessage(Formatter.formatFileSize(context, size))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> onNext() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
                .show()
        }
    }

    private fun observeDownloading(context: Context, downloadInfo: DownloadInfo, onCancel: () -> Unit) {
        launchMain {
            val dialog = ProgressDialog(context)
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.max = 100
            dialog.setCancelable(false)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ ->
                onCancel()
            }
            dialog.show()
            downloadDialog = dialog
            // takeWhile is checked on each emission, so collection ends at the first progress
            // value after the dialog is dismissed. Example: totalSize 2 000 000 and progress 500
            // 000 give 500 000 * 100 / 2 000 000 = 25; multiplying first keeps the integer percent
            // exact, and a zero total leaves the bar untouched.
            downloadInfo.progress.takeWhile { dialog.isShowing }.collect { progress ->
                if (downloadInfo.totalSize > 0) {
                    dialog.progress = (progress * 100 / downloadInfo.totalSize).toInt()
                }
            }
        }
    }

    private fun showDownloadErrorDialog(context: Context, downloadInfo: DownloadInfo, onNext: () -> Unit, onCancel: () -> Unit) {
        launchMain {
            // The message is the state name, such as DOWNLOAD_ERROR_NETWORK; OK restarts the whole
            // download, which skips parts already complete.
            errorDialog = AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(downloadInfo.state.value.name)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> onNext() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
                .show()
        }
    }

    private fun showCompleteDialog(context: Context) {
        // Runs on the main thread via launchMain in checkCurrState and closes the merge dialog
        // before reporting success.
        mergeDialog?.dismiss()
        updateDialog = AlertDialog.Builder(context)
            .setMessage(DownloadState.COMPLETE.name)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun checkFailureDialog(context: Context) {
        mergeDialog?.dismiss()
        errorDialog = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(DownloadState.FATAL_ERROR.name)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Progress of one obb entry ("main"/"patch"): its bytes downloaded so far. */
    fun interface ObbProgressListener {
        fun onProgress(key: String, obbInfo: ObbInfo, bytes: Long)
    }

    /**
     * Downloads every part of each obb into its temp folder (a part already complete is kept, so a
     * retry resumes), then hands over to the merge. An obb of n parts has them at "<url>.<i>".
     */
    private fun startDownloadService(context: Context, downloadInfo: DownloadInfo) {
        // Set synchronously before the coroutine starts, so a checkCurrState in between sees
        // DOWNLOADING.
        downloadInfo.state.value = DownloadState.DOWNLOADING
        launchBackground {
            // Stores the per-key byte count and republishes the sum over main and patch.
            val listener = ObbProgressListener { key, _, bytes ->
                downloadInfo.fileSizes[key] = bytes
                downloadInfo.progress.value = downloadInfo.downloadedBytes
            }
            val next = try {
                for (entry in downloadInfo.obbInfos.entries) {
                    val info = entry.value
                    val partsDir = File(getTempDir(context, info.name!!))
                    var length = 0L
                    info.files.forEachIndexed { i, part ->
                        val file = File(partsDir, "$i")
                        // A part whose file length already equals its declared size is skipped; a
                        // missing file has length 0. Example: for parts of 100 and 50 bytes, the
                        // callback for part 1 gets offset 100, and after part 1 the listener
                        // reports 150.
                        if (file.length() != part.size) {
                            val callback = ObbCallback(listener, entry, info, length)
                            // A single part uses the url as is; three parts use url.0, url.1 and
                            // url.2.
                            downloadPart(context, if (info.files.size == 1) info.url!! else "${info.url}.$i", file) { callback.invoke(it) }
                        }
                        length += part.size
                        // Reports the cumulative size after each part, skipped or not, so a
                        // resumed download shows earlier parts as done.
                        listener.onProgress(entry.key, info, length)
                    }
                }
                DownloadState.DOWNLOAD_SUCCESS
            } catch (e: java.io.IOException) {
                // An IOException, including one raised through downloadPart, maps to the network
                // error; any other exception, such as a null name, maps to DOWNLOAD_ERROR_OTHER.
                // Both lead to the retry dialog.
                DownloadState.DOWNLOAD_ERROR_NETWORK
            } catch (e: Exception) {
                DownloadState.DOWNLOAD_ERROR_OTHER
            }
            // Hands the result to checkCurrState: success continues into the merge, and errors
            // lead to the retry dialog.
            next.setStateAndProcess(context, downloadInfo)
        }
    }

    /**
     * Turns the callback downloader into a suspend call: progress is forwarded per callback,
     * success resumes with Unit, and an error is rethrown in the caller. A Downloader with default
     * config is built per part and writes into the part's folder under its name.
     */
    private suspend fun downloadPart(context: Context, url: String, file: File, onBytes: (Long) -> Unit) =
        kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
            val downloader = Downloader.create(context, DownloaderConfig())
            downloader.execute(downloader.newRequest(url, file.parent!!, file.name).build(), object : DownloadRequest.DownloadListener {
                override fun onProgress(downloaded: Long, total: Long) = onBytes(downloaded)
                override fun onSuccess(file: File) = cont.resumeWith(Result.success(Unit))
                override fun onError(error: Throwable) = cont.resumeWith(Result.failure(error))
            })
        }


    /**
     * DownloadInfo has no equals override, so this is a reference check: true once another task
     * for the package replaced it or the entry was removed.
     */
    private fun isDownloadInfoStale(downloadInfo: DownloadInfo): Boolean {
        return downloadInfos[downloadInfo.packageName] != downloadInfo
    }

    /**
     * Example for package a.b and currentVersion 8: main.7.a.b.obb is deleted, patch.8.a.b.obb is
     * kept, and names not matching main|patch.<digits>.a.b.obb are ignored; Regex.escape keeps the
     * dots in the package name literal.
     */
    fun deleteOldObbFiles(dir: File, packageName: String, currentVersion: Long) {
        if (!dir.isDirectory) return
        val regex = Regex("^(main|patch)\\.(\\d+)\\." + Regex.escape(packageName) + "\\.obb$")
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (!file.isFile) continue
            val matchResult = regex.matchEntire(file.name) ?: continue
            val version = matchResult.groupValues[2].toLongOrNull()
            if (version != null && version != currentVersion) {
                file.delete()
            }
        }
    }

    fun isObbInList(context: Context?, packageName: String) : Boolean {
        // Loads the server list on first use; packages in PackageLists.gameBlacklist also count as
        // listed.
        loadObbList(context)
        return mObbList.contains(packageName) || PackageLists.gameBlacklist.contains(packageName)
    }

    fun isObbEnabled(context: Context) : Boolean {
        val canUseObb = canUseObb(context)
        return canUseObb
    }

    private const val OBB_CONFIG_SP = "obb_config"

    // Android/obb/ 是否可以读写；
    private fun isAccessLimited(context: Context): Boolean {
        val obbDir = context.obbDir
        // No obb folder means limited. Otherwise a fixed sibling folder under the shared obb root
        // is probed: if present it must be readable and writable, and if absent it must be
        // creatable; a created folder is left in place.
        val parentFile = obbDir?.parentFile ?: return true
        val fileX = File(parentFile, "com.dts.freefireth")
        var limit: Boolean
        if (fileX.exists()) {
            limit = !fileX.canRead() || !fileX.canWrite()
        } else {
            limit = !fileX.mkdir()
        }
        Log.d("ObbUtil", "accessLimit: limit = $limit")
        return limit
    }

    private fun lacksStoragePermission(context: Context): Boolean {
        return !PermissionChecker.hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private val mObbListLock = Any()

    fun loadObbList(context: Context?): List<String> {
        // Parsed from preferences only while the field is unset; malformed JSON is printed, and
        // the list stays null before settingCopyOf.
        if (!::mObbList.isInitialized) {
            val obbList = SharedPrefsUtil.getString(context, OBB_CONFIG_SP, "obb_list", "")
            var list : List<String>? = null
            try {
                list = JsonUtil.getGson().fromJson(obbList, object : TypeToken<List<String>>() {}.type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            mObbList = list.settingCopyOf
        }
        return mObbList
    }

    fun loadAssetsList(context: Context?): List<String> {
        // Same one-time parse as loadObbList, under the assets_list key.
        if (!::mAssetsList.isInitialized) {
            val assetObbList = SharedPrefsUtil.getString(context, OBB_CONFIG_SP, "assets_list", "")
            var list : List<String>? = null
            try {
                list = JsonUtil.getGson().fromJson(assetObbList, object : TypeToken<List<String>>() {}.type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
            mAssetsList = list.settingCopyOf
        }
        return mAssetsList
    }

    fun findObbFile(dir: File, packageName: String, mainOrPatch: String): File? {
        if (!dir.isDirectory) return null

        // Returns the first match in File.listFiles order, which that API leaves unspecified, so
        // with several candidates any one may come back.
        return dir.listFiles()?.firstOrNull { file ->
            val name = file.name

            name.startsWith(mainOrPatch) && name.endsWith(".$packageName.obb")
        }
    }

    fun findObbVersion(dir: File, packageName: String): Long? {
        if (!dir.isDirectory) return null

        // Considers both main and patch files and returns the version of the first name that
        // parses.
        return dir.listFiles()?.asSequence()
            ?.mapNotNull { file ->
                val name = file.name

                if ((name.startsWith("main.") || name.startsWith("patch.")) && name.endsWith(".$packageName.obb")) {
                    parseObbVersion(name)
                } else {
                    null
                }
            }?.firstOrNull()
    }

    fun parseObbVersion(obbName: String): Long? {
        // Example: "main.123.a.b.obb" splits into main, 123 and a.b.obb, giving 123; "main.obb"
        // has "obb" second and gives null.
        return obbName.split('.', limit = 3).getOrNull(1)?.toLongOrNull()
    }

    private fun isObbInfoValid(obbInfoResponse: ObbInfoResponse) : Boolean {
        val mainInfo = obbInfoResponse.mainInfo
        val patchInfo = obbInfoResponse.patchInfo
        // Each entry needs a name, a url, at least one part, and part sizes summing to totalSize.
        // Example: parts 100 and 50 against 150 pass, but against 140 fail, and checkObbUpdate
        // then calls onCancel.
        mainInfo ?: return false
        if (TextUtils.isEmpty(mainInfo.name) || TextUtils.isEmpty(mainInfo.url) || mainInfo.files.isEmpty()) return false
        if (mainInfo.files.sumOf { it.size } != mainInfo.totalSize) return false
        if (patchInfo != null) {
            if (TextUtils.isEmpty(patchInfo.name) || TextUtils.isEmpty(patchInfo.url) || patchInfo.files.isEmpty()) return false
            if (patchInfo.files.sumOf { it.size } != patchInfo.totalSize) return false
        }
        return true
    }

    private fun dismissDialogs(activity: Activity) {
        // Skips dialogs while the activity is finishing or destroyed; confirm and error dialogs
        // are not touched here.
        launchMain {
            listOf(::updateDialog, ::downloadDialog, ::mergeDialog).forEach { dialogRef ->
                val dialog = dialogRef.get()
                if (dialog != null && dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                    dialog.dismiss()
                }
            }
        }
    }
}
