/*
 * Matches installed, non-excluded packages against a hot package list, in list order, to build a
 * recommendation list of up to three entries and a one-tap clone list of up to sixteen. initialize
 * starts runPipeline once on a background thread. runPipeline decides which lists are needed,
 * loads installed apps, the hot list and a skip set, then hands them to buildHotLists, which
 * stores results through the publish methods under lock. Recommendation callers that arrive early
 * wait in pendingCallbacks until publication. A backend hot list can start one separate server
 * one-tap build, and getOneTapSnapshot prefers that result over the local one.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import common.CoroutineLauncher
import common.PackageQueries
import download.DownloadManager
import app.manage.AppEntry
import app.manage.AppInfo
import prefs.SharedPrefsUtil
import java.util.concurrent.atomic.AtomicBoolean

/** 启动时按热门包名表匹配已安装应用，构建推荐列表与一键克隆列表 */
object StartupHotAppListUtil {
    /**
     * Guards the published lists, their ready and complete flags, pendingCallbacks and
     * serverHotList, so readers see a list together with its flags.
     */
    private val lock = Any()
    /**
     * Set by the first initialize call, so runPipeline is started at most once per process.
     */
    private val started = AtomicBoolean(false)
    private val recommendReady = AtomicBoolean(false)
    private val oneTapReady = AtomicBoolean(false)
    /**
     * Stays false for interim publishes made before the scan finishes, and is set true by the
     * final publish.
     */
    private val oneTapMatchComplete = AtomicBoolean(false)
    private val serverOneTapReady = AtomicBoolean(false)
    private val serverOneTapMatchComplete = AtomicBoolean(false)
    /**
     * Flipped by compareAndSet, so at most one server one-tap build is ever scheduled.
     */
    private val serverOneTapScheduled = AtomicBoolean(false)
    /**
     * Checked only on the server path and in onServerHotListReceived; the local build ignores it.
     */
    private val cancelled = AtomicBoolean(false)
    private val hotListReady = AtomicBoolean(false)

    // initialize 调用时可提前请求一键克隆
    @Volatile private var oneTapRequested = false

    // 热表是否使用了内置兜底表
    @Volatile private var usedBuiltinHot = false

    /**
     * Written by runPipeline and read by scheduleServerOneTap; it is false until the pipeline
     * decides.
     */
    @Volatile private var needOneTap = false

    /**
     * Cached by runPipeline so that runServerOneTap can reuse the installed map instead of
     * scanning again.
     */
    @Volatile private var installedAppMap: Map<String, ApplicationInfo> = emptyMap()
    @Volatile private var installedAppCount: Int = 0
    /**
     * An empty set is treated as not yet computed by runServerOneTap.
     */
    @Volatile private var skipPackages: Set<String> = emptySet()

    // 后端下发的热表，在 lock 下读写
    @Volatile private var serverHotList: List<String>? = null

    /**
     * Callbacks waiting for the recommendation list; publishRecommendList copies and clears them
     * under lock, so each runs once.
     */
    private val pendingCallbacks = ArrayList<(List<AppEntry>) -> Unit>()

    @Volatile private var recommendList: List<AppEntry> = emptyList()
    @Volatile private var oneTapList: List<AppEntry> = emptyList()
    @Volatile private var serverOneTapList: List<AppEntry> = emptyList()

    /**
     * listSource is "server" or "local_fallback", as set by getOneTapSnapshot.
     */
    data class OneTapSnapshot(
        val apps: List<AppEntry>,
        val installedAppCount: Int,
        val matchComplete: Boolean,
        val listSource: String,
    )

    // 优先返回 server 热表构建的结果，未就绪时返回本地结果 local_fallback，都未就绪返回 null
    @JvmStatic
    fun getOneTapSnapshot(): OneTapSnapshot? {
        synchronized(lock) {
            // A server result wins as soon as it exists, even an interim one with matchComplete
            // false.
            if (serverOneTapReady.get()) {
                return OneTapSnapshot(serverOneTapList, installedAppCount,
                    serverOneTapMatchComplete.get(), "server")
            }
            if (oneTapReady.get()) {
                return OneTapSnapshot(oneTapList, installedAppCount,
                    oneTapMatchComplete.get(), "local_fallback")
            }
            return null
        }
    }

    // 只有所有 item 的 isPreToList 为 true 时才返回推荐列表，否则回调空列表
    @JvmStatic
    fun getRecommendAppInfoList(context: Context, eInfoList: List<AppInfo>, callback: (List<AppEntry>) -> Unit) {
        // Calling initialize here means this entry point alone is enough to start the pipeline.
        initialize(context)
        for (info in eInfoList) {
            // One item with isPreToList false yields an empty result; an empty eInfoList passes
            // the loop and gets the real list.
            if (!info.isPreToList) {
                CoroutineLauncher.launch {
                    callback.invoke(emptyList())
                }
                return
            }
        }
        val readyList: List<AppEntry>?
        synchronized(lock) {
            if (recommendReady.get()) {
                readyList = recommendList
            } else {
                // Queued under the same lock that publishRecommendList takes, so a publish cannot
                // slip in between the ready check and the add.
                readyList = null
                // 推荐列表尚未完成时挂起回调，完成后统一投递
                pendingCallbacks.add { result -> deliverRecommendList(callback, result) }
            }
        }
        if (readyList != null) {
            val list = readyList
            // Delivery always goes through CoroutineLauncher, never inline on the caller's thread.
            CoroutineLauncher.launch {
                callback.invoke(list)
            }
        }
    }

    /**
     * Wraps queued callbacks so they are also launched through CoroutineLauncher, not run on the
     * publishing background thread.
     */
    private fun deliverRecommendList(callback: (List<AppEntry>) -> Unit, list: List<AppEntry>) {
        CoroutineLauncher.launch {
            callback.invoke(list)
        }
    }

    @JvmStatic
    fun isRecommendReady(): Boolean = recommendReady.get()

    private fun loadInstalledAppMap(context: Context): Map<String, ApplicationInfo> {
        return try {
            PackageScanHelper.prepare()
            val pm = context.packageManager
            // Any exception gives an empty map, so nothing matches and the published lists end up
            // empty.
            PackageQueries.installedApplications(pm, PackageManager.GET_UNINSTALLED_PACKAGES)
                .asSequence()
                .filter { isCandidateApp(context, it) }
                .associateBy { it.packageName }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun isCandidateApp(context: Context, appInfo: ApplicationInfo): Boolean {
        if (ApkParser.isExcludedApp(appInfo)) return false
        val pkg = appInfo.packageName
        if (ApkParser.isFilteredPackage(context, pkg)) return false
        return true
    }

    @JvmStatic
    fun cancel() {
        cancelled.set(true)
    }

    /**
     * 按热表顺序匹配已安装且未被排除的包，构建推荐列表（3 个）与一键克隆列表（最多 16 个）。
     *
     * - 本地路径（serverPath=false）：needRecommend/needOneTap 任一为 true 时调用
     * - server 路径（serverPath=true）：用后端热表构建，结果写入 serverOneTapList
     */
    private fun buildHotLists(
        context: Context, hotList: List<String>, installedMap: Map<String, ApplicationInfo>,
        skipPkgs: Set<String>, needRecommend: Boolean, needOneTap: Boolean,
        scanStart: Long, publishRecommend: Boolean, serverPath: Boolean,
    ) {
        // For example, needOneTap true gives 16, only needRecommend gives 3, and neither gives 0,
        // which breaks the loop at once.
        val scanLimit = when {
            needOneTap -> 16
            needRecommend -> 3
            else -> 0
        }
        val oneTapBuf = ArrayList<AppEntry>(scanLimit.coerceAtMost(16))
        var needBroadCastData = false
        val phase2Start = SystemClock.elapsedRealtime()
        for (pkg in hotList) {
            // Only the server path stops on cancel; the local scan always runs to the end or to
            // the limit.
            if (serverPath && cancelled.get()) break
            if (oneTapBuf.size >= scanLimit) break
            if (InstalledAppFilter.isExcludedPackage(context, pkg)) continue
            if (pkg in skipPkgs) continue
            // Hot packages that are not installed candidates are skipped without counting toward
            // the limit.
            val appInfo = installedMap[pkg] ?: continue
            oneTapBuf.add(AppEntry.FACTORY.fromApplicationInfo(context, appInfo))
            // On the server path the third match publishes an interim server list (matchComplete
            // false), so getOneTapSnapshot can switch to server data before the scan ends.
            if (serverPath && needOneTap && oneTapBuf.size == 3 && !serverOneTapReady.get()) {
                publishOneTap(oneTapBuf.take(16), SystemClock.elapsedRealtime() - scanStart, false, false, true)
            }
            // The first time three matches exist, this publishes the top three as the
            // recommendation plus an interim one-tap list; needBroadCastData stops any repeat.
            if (needRecommend && !needBroadCastData && oneTapBuf.size >= 3) {
                if (publishRecommend) {
                    publishRecommendList(oneTapBuf.take(3), SystemClock.elapsedRealtime() - phase2Start, false)
                }
                if (needOneTap) {
                    publishOneTap(oneTapBuf.take(16), SystemClock.elapsedRealtime() - scanStart, false, false, serverPath)
                }
                needBroadCastData = true
            }
        }
        // 匹配不足 3 个时，按已有结果发布
        if (needRecommend && !needBroadCastData) {
            if (publishRecommend) {
                publishRecommendList(oneTapBuf.take(3), SystemClock.elapsedRealtime() - phase2Start, false)
            }
            if (needOneTap) {
                publishOneTap(oneTapBuf.take(16), SystemClock.elapsedRealtime() - scanStart, false, false, serverPath)
            }
        } else if (!needRecommend && publishRecommend) {
            publishRecommendList(emptyList(), 0L, true)
        }
        // 遍历结束后发布最终的一键克隆列表
        if (needOneTap) {
            // The final list counts as complete unless a server build was cancelled.
            val complete = !serverPath || !cancelled.get()
            publishOneTap(oneTapBuf.take(16), SystemClock.elapsedRealtime() - scanStart, false, complete, serverPath)
        } else if (!serverPath) {
            // The local path publishes an empty one-tap list, so the snapshot reads as an empty
            // local_fallback rather than null.
            publishOneTapList(emptyList(), 0L, true, true)
        }
    }

    private fun onRecommendHotListReady(ctx: Context, list: List<String>) {
        onServerHotListReceived(ctx, list)
    }

    // 缓存后端热表；仅当本地热表已就绪且使用的是内置兜底表时，才用后端热表重新构建
    @JvmStatic
    fun onServerHotListReceived(context: Context, serverHotList: List<String>) {
        // Empty or post-cancel lists are dropped and not even cached.
        if (serverHotList.isEmpty() || cancelled.get()) return
        synchronized(lock) {
            // Cached before the readiness check, so runPipeline step E can pick it up if the local
            // hot list is not ready yet.
            this.serverHotList = serverHotList
            if (!hotListReady.get()) return
            // The server rebuild is only needed when the local lists came from the builtin
            // fallback.
            if (!usedBuiltinHot) return
        }

        val appContext = context.applicationContext
        // Scheduled after leaving the lock, using the application context so no shorter-lived
        // context is held by the background task.
        scheduleServerOneTap(appContext, serverHotList)
    }

    @JvmStatic
    fun getReadyRecommendList(): List<AppEntry>? {
        synchronized(lock) {
            return if (recommendReady.get()) recommendList else null
        }
    }

    private fun prewarmAddData(context: Context) {
        AddDataBuildUtil.refreshCacheIfNeeded(context)
    }

    private fun publishOneTapList(list: List<AppEntry>, phaseCostMs: Long, skipped: Boolean, matchComplete: Boolean) {
        synchronized(lock) {
            oneTapList = list
            oneTapReady.set(true)
            oneTapMatchComplete.set(matchComplete)
        }
    }

    private fun publishOneTap(list: List<AppEntry>, phaseCostMs: Long, skipped: Boolean, matchComplete: Boolean, serverPath: Boolean) {
        if (serverPath) {
            // Cancelled server results are dropped; local results are always stored.
            if (cancelled.get()) return
            synchronized(lock) {
                serverOneTapList = list
                serverOneTapReady.set(true)
                serverOneTapMatchComplete.set(matchComplete)
            }
        } else {
            publishOneTapList(list, phaseCostMs, skipped, matchComplete)
        }
    }

    // 发布推荐列表，并投递此前挂起的回调
    private fun publishRecommendList(list: List<AppEntry>, phaseCostMs: Long, skipped: Boolean) {
        val callbacks: List<(List<AppEntry>) -> Unit>
        synchronized(lock) {
            recommendList = list
            recommendReady.set(true)
            // Callbacks are copied and cleared under lock, then invoked outside it, so callback
            // work never runs while holding lock.
            callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
        }
        for (callback in callbacks) {
            callback.invoke(list)
        }
    }

    private fun scheduleServerOneTap(context: Context, serverHotList: List<String>) {
        if (cancelled.get()) return
        // Requires a one-tap need, either from the pipeline's decision or from an explicit
        // initialize request.
        if (!needOneTap && !oneTapRequested) return
        // runPipeline step E and onServerHotListReceived may both get here; compareAndSet lets
        // only the first start a build.
        if (!serverOneTapScheduled.compareAndSet(false, true)) return
        ThreadUtil.execute {
            runServerOneTap(serverHotList, context)
        }
    }

    private fun runServerOneTap(list: List<String>, context: Context) {
        val start = SystemClock.elapsedRealtime()
        var installedMap = installedAppMap
        // If the pipeline has not loaded installed apps yet, they are loaded here and cached for
        // later reuse.
        if (installedMap.isEmpty()) {
            installedMap = loadInstalledAppMap(context)
            installedAppMap = installedMap
            installedAppCount = installedMap.size
        }
        val currentSkip = skipPackages
        val skipPkgs = if (currentSkip.isEmpty()) {
            val installedApps = runCatching { DownloadManager.getInstance(context).getMDownloadedAppList(-1) }
                .getOrElse { emptyList() }
            collectSkipPackages(context, installedApps).also { skipPackages = it }
        } else currentSkip
        if (cancelled.get()) return
        // Recommendation is off on this path, so only serverOneTapList and its flags are written.
        buildHotLists(context, list, installedMap, skipPkgs, false, true, start, publishRecommend = false, serverPath = true)
    }

    private fun runPipeline(context: Context) {
        val totalStart = SystemClock.elapsedRealtime()

        // A. 判定是否需要推荐列表与一键克隆列表
        val needOneTap = shouldRequestOneTap(context).also { this.needOneTap = it }
        val installedApps = runCatching { DownloadManager.getInstance(context).getMDownloadedAppList(-1) }
            .getOrElse { emptyList() }
        // all() is true for an empty list, so a recommendation is needed when nothing has been
        // downloaded.
        val needRecommend = installedApps.all { it.isPreToList }

        // 两者都不需要时直接发布空结果
        if (!needRecommend && !needOneTap) {
            // Marking the hot list ready with usedBuiltinHot false means later backend lists are
            // cached but never trigger a rebuild.
            hotListReady.set(true)
            usedBuiltinHot = false
            publishRecommendList(emptyList(), SystemClock.elapsedRealtime() - totalStart, true)
            publishOneTapList(emptyList(), SystemClock.elapsedRealtime() - totalStart, true, true)
            prewarmAddData(context)
            return
        }

        // B. 加载已安装应用表
        val phase2Start = SystemClock.elapsedRealtime()
        val installedMap = loadInstalledAppMap(context)
        installedAppMap = installedMap
        installedAppCount = installedMap.size

        // C. 获取热表
        val hotList = RecommendListUtil.getRecommendPackages(context)
        // Set before hotListReady, because onServerHotListReceived reads usedBuiltinHot only after
        // seeing hotListReady true.
        usedBuiltinHot = RecommendListUtil.isUsingLocalFallback()
        hotListReady.set(true)

        // D. 需跳过的包名：主列表与已下载列表的包名合集
        val skipPkgs = collectSkipPackages(context, installedApps)
        skipPackages = skipPkgs

        // E. 后端热表已到达且本地用的是内置表时，后台用后端热表构建
        synchronized(lock) { serverHotList }?.let { sh ->
            if (usedBuiltinHot && needOneTap) scheduleServerOneTap(context, sh)
        }

        // F. 按本地热表构建
        buildHotLists(context, hotList, installedMap, skipPkgs, needRecommend, needOneTap, phase2Start, publishRecommend = true, serverPath = false)

        // Runs after the local build has published its lists.
        prewarmAddData(context)
    }

    /**
     * The skip set is the main list's packages plus those from getMDownloadedAppList(1); a failure
     * there is ignored, leaving only the main list.
     */
    private fun collectSkipPackages(context: Context, mainList: List<AppInfo>): Set<String> {
        val packages = HashSet<String>().apply {
            for (info in mainList) add(info.packageName)
        }
        try {
            for (info in DownloadManager.getInstance(context).getMDownloadedAppList(1)) {
                packages.add(info.packageName)
            }
        } catch (e: Throwable) {
        }
        return packages
    }

    private fun shouldRequestOneTap(context: Context): Boolean {
        // An explicit request overrides both the A/B check and the stored preference.
        if (oneTapRequested) return true
        if (!AbTestHelper.isFp1OrFp3Enabled()) return false
        val spData = SharedPrefsUtil.getSharedPreferences(context, "extractInfo")
        // One-tap stays requested until the "oneTapCloneChecked" flag is stored as true.
        return !spData.getBoolean("oneTapCloneChecked", false)
    }

    // 注册热表回调，并只启动一次后台构建流程
    @JvmStatic
    fun initialize(context: Context, requestOneTap: Boolean = false) {
        if (requestOneTap) oneTapRequested = true
        // The callback is reassigned on every call, before the started check.
        RecommendListUtil.hotPackagesCallback = { ctx, list -> onRecommendHotListReady(ctx, list) }
        // Later calls return here but can still set oneTapRequested, which scheduleServerOneTap
        // reads.
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        ThreadUtil.execute {
            runPipeline(appContext)
        }
    }
}
