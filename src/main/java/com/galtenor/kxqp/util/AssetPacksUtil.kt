package com.galtenor.kxqp.util

import analytics.Analytics
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import app.downloader.Downloader
import app.downloader.DownloaderConfig
import app.network.ApiClient
import com.galtenor.kxqp.model.AssetPacksInfo
import common.CoroutineLauncher
import common.getVersionCode
import core.DownloadRequest
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import prefs.SharedPrefsUtil

/** Asset-pack (game resource) downloads: the dialogs their jobs show and close, and the tasks. */
object AssetPacksUtil {
    /** Dialogs of the running check / copy / download; each job dismisses the ones it ends. */
    var checkingDialog: Dialog? = null
    var pendingDialog: Dialog? = null
    var processingDialog: Dialog? = null
    var progressDialog: Dialog? = null

    /** "Checking for updates" message; back cancels it. */
    fun showCheckingDialog(context: Context, text: String, onCancel: () -> Unit, onDismiss: () -> Unit): Dialog =
        AlertDialog.Builder(context).setMessage(text).setCancelable(true)
            .setOnCancelListener { onCancel() }.setOnDismissListener { onDismiss() }.show()

    /**
     * Before a clone starts: the asset packs it needs. Apps the server lists for packs (ObbUtil's
     * assets list) go through the pack update check (CheckAssetsPacksUpdateJob), with the clone's
     * zone as the kind of pack; any other launch goes on at once.
     */
    fun checkAssetPacks(context: Context, config: AppLauncher.LaunchConfig, onNext: () -> Unit, onCancel: () -> Unit) {
        val pkg = config.appInfo.packageName
        if (pkg == null || !ObbUtil.isPackageInAssets(context, pkg)) {
            onNext()
            return
        }
        CoroutineLauncher.launchMain {
            checkAssetsPacksUpdateJob(context, pkg, onNext, config.appInfo.uid,
                gamelaunch.ObbConfigState(gamelaunch.ObbConfigState.AppInfo(context, pkg)), onCancel)
        }
    }

    /** Deletes the asset packs kept for one clone (files/asset_packs/<uid>/<pkg>) and their record. */
    fun removeAssetPacks(context: Context, uid: Int, pkg: String) = deleteAssetPacks(context, uid, pkg)

    /** A pack recorded as present on the device: its kind, the app version it belongs to, its own version. */
    data class LocalAssetPacksInfo(val type: Int, val versionCode: Long, var assetsVersion: String?)

    class AssetPackTask(
        var type: Int,
        val apkPkg: String,
        val assetsPacksInfo: AssetPacksInfo,
        var onFinish: () -> Unit,
        var onFailure: () -> Unit
    ) {
        @Volatile var cancelled = false
        /** The kind whose pack of the same version is copied instead of downloaded (COPY_START). */
        var copyFromType: Int? = null
        internal var job: Job? = null

        /** A later check for the same pack takes this task over: its kind and callbacks replace these. */
        fun rebind(type: Int, onFinish: () -> Unit, onFailure: () -> Unit) {
            this.type = type
            this.onFinish = onFinish
            this.onFailure = onFailure
        }

        /** Stops the task once; its caller hears of it as a failure. */
        fun doCancel() {
            if (cancelled) return
            cancelled = true
            onFailure()
        }
    }

    enum class StartMode { NORMAL, COPY_START }

    /** The running or waiting task of each app (by package). */
    val pendingTasks: MutableMap<String, AssetPackTask> = ConcurrentHashMap()

    private const val PREFS = "asset_packs"
    private const val KEY_LOCAL_INFO = "local_info"
    /** Written into a pack's folder once all its files are there: the version and each file's size. */
    private const val MANIFEST = "pack.json"
    private var activityRef: WeakReference<Activity>? = null

    /** The packs recorded on this device, by package. */
    fun getLocalAssetPacksInfoMap(context: Context): Map<String, Set<LocalAssetPacksInfo>> =
        JsonUtil.fromJsonType<Map<String, Set<LocalAssetPacksInfo>>>(
            SharedPrefsUtil.getString(context, PREFS, KEY_LOCAL_INFO, ""), LocalInfoMapTypeToken().type
        ) ?: emptyMap()

    private fun saveLocalInfo(context: Context, pkg: String, update: (MutableSet<LocalAssetPacksInfo>) -> Unit) = synchronized(this) {
        val map = getLocalAssetPacksInfoMap(context).mapValues { it.value.toMutableSet() }.toMutableMap()
        val set = map.getOrPut(pkg) { mutableSetOf() }
        update(set)
        if (set.isEmpty()) map.remove(pkg)
        SharedPrefsUtil.putString(context, PREFS, KEY_LOCAL_INFO, JsonUtil.toJsonString(map))
    }

    fun getAssetPacksPath(context: Context, type: Int, pkg: String): String =
        File(context.filesDir, "asset_packs/$type/$pkg").path

    /** A pack is whole when its folder has its manifest and every file it names, at the size it names. */
    fun verifyAssetPacks(pkg: String, dir: File): Boolean = try {
        val files = JSONObject(File(dir, MANIFEST).readText()).getJSONArray("files")
        (0 until files.length()).all {
            val entry = files.getJSONObject(it)
            File(dir, entry.getString("name")).length() == entry.getLong("size")
        }
    } catch (e: Exception) {
        false
    }

    fun deleteAssetPacks(context: Context, type: Int, pkg: String) {
        File(getAssetPacksPath(context, type, pkg)).deleteRecursively()
        saveLocalInfo(context, pkg) { set -> set.removeAll { it.type == type } }
    }

    fun reportEvent(context: Context, name: String, type: Int, pkg: String) =
        Analytics.track(name) { mapOf("type" to type, "pkg" to pkg) }

    /** The server's pack for this app version; null when the server has none or can't be reached. */
    suspend fun fetchAssetPacksInfo(context: Context, pkg: String, versionCode: Long, assetsVersion: String): AssetPacksInfo? = try {
        val body = JSONObject().put("app_pkg", pkg).put("version_code", versionCode).put("assets_version", assetsVersion)
        val response = ApiClient.primaryService.queryAssetPacksParts(body)
        if (response.isSuccessWithData()) response.data else null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Usable when it names its version and at least one file, each with a name and an address. */
    fun isAssetPacksInfoValid(info: AssetPacksInfo): Boolean =
        !info.version.isNullOrEmpty() && !info.files.isNullOrEmpty() &&
            info.files!!.all { !it.name.isNullOrEmpty() && !it.url.isNullOrEmpty() }

    /** The screen the checks run from; its dialogs show over it. */
    fun attachActivity(activity: Activity?) {
        activityRef = activity?.let { WeakReference(it) }
    }

    /** A waiting task starts again; one still running goes on (its callbacks were just rebound). */
    fun resumeTask(context: Context, task: AssetPackTask) {
        if (task.job?.isActive == true) return
        startTask(if (task.copyFromType != null) StartMode.COPY_START else StartMode.NORMAL, context, task)
    }

    /**
     * Fills the task's pack folder (copied from the pack of [AssetPackTask.copyFromType], or downloaded
     * file by file), writes its manifest and record, then calls the task's onFinish; on any failure the
     * partial folder goes and onFailure runs.
     */
    fun startTask(mode: StartMode, context: Context, task: AssetPackTask) {
        val appContext = context.applicationContext ?: context
        val type = task.type
        val activity = activityRef?.get()?.takeUnless { DialogUtil.isActivityInvalid(it) }
        task.job = CoroutineLauncher.launch {
            if (activity != null) withContext(Dispatchers.Main) {
                // back stops the task; its caller hears of it as a failure
                processingDialog = AlertDialog.Builder(activity).setMessage(com.galtenor.kxqp.top.R.string.processing_game_files)
                    .setCancelable(true).setOnCancelListener { doCancelRef(task)() }.show()
            }
            val dir = File(getAssetPacksPath(appContext, type, task.apkPkg))
            val ok = try {
                dir.deleteRecursively()
                dir.mkdirs()
                if (mode == StartMode.COPY_START) {
                    File(getAssetPacksPath(appContext, task.copyFromType!!, task.apkPkg)).copyRecursively(dir, overwrite = true)
                } else {
                    for (part in task.assetsPacksInfo.files.orEmpty()) {
                        if (task.cancelled) break
                        val file = File(dir, part.name!!)
                        download(appContext, part.url!!, file)
                        if (file.length() != part.size) throw java.io.IOException("${part.name}: ${file.length()} of ${part.size} bytes")
                    }
                    val files = JSONArray()
                    task.assetsPacksInfo.files.orEmpty().forEach { files.put(JSONObject().put("name", it.name).put("size", it.size)) }
                    File(dir, MANIFEST).writeText(JSONObject().put("version", task.assetsPacksInfo.version).put("files", files).toString())
                }
                !task.cancelled && verifyAssetPacks(task.apkPkg, dir)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            pendingTasks.remove(task.apkPkg, task)
            if (ok) {
                val versionCode = ApkParser.getPackageInfo(appContext, task.apkPkg)?.getVersionCode() ?: 0L
                saveLocalInfo(appContext, task.apkPkg) { set ->
                    set.removeAll { it.type == type }
                    set.add(LocalAssetPacksInfo(type, versionCode, task.assetsPacksInfo.version))
                }
            } else {
                dir.deleteRecursively()
            }
            withContext(Dispatchers.Main) {
                val shown = activity ?: appContext
                if (ok && task.type != type) {
                    task.copyFromType = type
                    pendingTasks.putIfAbsent(task.apkPkg, task)
                    DialogUtil.dismiss(processingDialog)
                    startTask(StartMode.COPY_START, appContext, task)
                } else if (ok) {
                    processingCompleteJob(shown)
                    task.onFinish()
                } else if (!task.cancelled) {
                    processingFailedJob(shown)
                    task.onFailure()
                }
            }
        }
    }

    private suspend fun download(context: Context, url: String, file: File) =
        suspendCancellableCoroutine<Unit> { cont ->
            val downloader = Downloader.create(context, DownloaderConfig())
            downloader.execute(downloader.newRequest(url, file.parent!!, file.name).build(), object : DownloadRequest.DownloadListener {
                override fun onProgress(downloaded: Long, total: Long) {}
                override fun onSuccess(file: File) = cont.resumeWith(Result.success(Unit))
                override fun onError(error: Throwable) = cont.resumeWith(Result.failure(error))
            })
        }
}
