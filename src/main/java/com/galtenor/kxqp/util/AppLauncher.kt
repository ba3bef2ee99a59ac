/*
 * Routes every app launch (home icon, shortcut, private zone and keep-alive auto-start) through
 * one pipeline. Each public entry first moves to a background thread and builds a LaunchConfig
 * with entry-specific placeId, ad, animation and refer values. It then runs a chain of checks.
 * Private launches first check the owned APK path or the assistant, and other launches go through
 * B32InstallHelper.checkCanStart. Both continue through permission, support, start tip, feature,
 * asset pack and OBB checks, and each failure only tries to close the ShortCutActivity. When all
 * checks pass, dispatchLaunch either opens LockActivity or reports splash events, shows an
 * optional splash and the start animation dialog, and calls finishLaunch. The only shared state is
 * a main-looper handler whose single stop runnable dismisses the animation dialog 100 seconds
 * after the latest launch.
 */
package com.galtenor.kxqp.util

import ad.reward.AdEventReporter
import ad.reward.AdManagerOfSplash
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.analytics.AppLaunchManager
import app.manage.AppInfo
import app.manage.LockAppManager
import com.galtenor.kxqp.ShortCutActivity
import com.galtenor.kxqp.permission.PermissionChecker
import com.galtenor.kxqp.phone.PhoneCheckHelper
import com.brabezo.home.grid.B32InstallHelper
import com.brabezo.home.grid.LockActivity
import ad.event.AdEventType
import prefs.SharedPrefsUtil
import vast.model.EventBuilder
import gamelaunch.ObbConfigState
import java.util.concurrent.TimeUnit

/**
 * 统一应用启动入口
 */
object AppLauncher {

    /**
     * Bound to the main looper, so the posted stopTask always runs on the UI thread; the object
     * expression adds no overrides.
     */
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
    }
    /**
     * One fixed instance is needed so that removeCallbacks in rescheduleStop matches the copy
     * posted earlier; a new lambda on each call would never be cancelled.
     */
    private val stopTask = Runnable { runStopTask() }

    // ==================== 公开启动入口 ====================

    /**
     * 主页启动入口
     * 使用统一构建后的启动配置初始化应用启动
     */
    @JvmStatic
    fun launchApp(context: Context?, appInfo: AppInfo?, refer: String = "click_icon") {
        // Config building, the lazy checks and all reporting run off the main thread; a caller
        // that is already off the main thread runs doLaunchApp inline.
        runOnBackgroundThread { doLaunchApp(appInfo, context, refer) }
    }

    /**
     * 快捷方式启动入口
     * 构建配置并初始化启动，随后上报。
     */
    @JvmStatic
    fun launchShortcut(context: Context?, appInfo: AppInfo?) {
        // doLaunchShortcut fixes placeId 3, which later decides whether onBundleReady closes the
        // ShortCutActivity and sets the fromShortCut extra for LockActivity.
        runOnBackgroundThread { doLaunchShortcut(appInfo, context) }
    }

    /**
     * 专区启动入口
     * 构建启动配置、初始化应用启动并上报。
     */
    @JvmStatic
    fun launchInPrivateZone(context: Context?, appInfo: AppInfo?) {
        // Private zone launches never try a splash ad and use the install-or-assistant branch of
        // checkAndLaunch instead of checkCanStart.
        runOnBackgroundThread { doLaunchInPrivateZone(context, appInfo) }
    }

    /**
     * 保活服务自启动入口
     * 根据 uid 与包名创建应用信息后自启动。
     */
    @JvmStatic
    fun autoStartApp(context: Context, uid: Int, packageName: String, refer: String) {
        "autoStartApp: uid = $uid packageName = $packageName"
        // The AppInfo is created on the calling thread, before autoStartAppInfo moves the work to
        // the background.
        val appInfo = InfoFactory.createAppInfo(context, uid, packageName)
        // This path does not read the auto-start switch; only autoStartAppIfEnabled checks it.
        autoStartAppInfo(context, appInfo, refer)
    }

    /**
     * 保活自启动
     * 仅在自启开关开启时启动。
     */
    @JvmStatic
    fun autoStartAppIfEnabled(context: Context, uid: Int, packageName: String, refer: String) {
        // The switch defaults to true and doAutoStartApp turns it off after a launch. For example,
        // the first call on a fresh install launches, and later calls do nothing until something
        // writes the flag back to true.
        if (isAutoStartEnabled(context)) {
            autoStartApp(context, uid, packageName, refer)
        }
    }

    /**
     * 保活服务按应用信息自启动
     */
    fun autoStartAppInfo(context: Context?, appInfo: AppInfo?, refer: String) {
        runOnBackgroundThread { doAutoStartApp(appInfo, context, refer) }
    }
    // ==================== 启动配置 ====================

    /**
     * 统一应用启动参数配置类
     * 封装所有启动所需的应用信息、入口场景、动画、广告、锁屏等控制参数。
     * 可通过 [LaunchConfigBuilder] 构造。
     */
    class LaunchConfig(
        /** 启动所需的 Context */
        val context: Context,
        /** 即将启动的目标应用信息（包名、uid、路径等） */
        val appInfo: AppInfo,
        /** 启动入口场景标识 */
        val placeId: Int,
        /** 是否展示启动动画弹窗 */
        val useAnim: Boolean,
        /** 标识启动流程是否允许尝试展示广告 */
        val useAd: Boolean,
        /** 是否为保活服务自启动 */
        val autoStart: Boolean,
        /** 是否为专区启动 */
        val isPrivate: Boolean,
        /** 是否展示开屏广告（惰性求值） */
        val showAd: Lazy<Boolean>,
        /** 是否需要跳转到锁屏 Activity（惰性求值） */
        val toLock: Lazy<Boolean>,
        /** 目标应用是否正在运行（惰性求值） */
        val running: Lazy<Boolean>,
        /** 启动来源标识，用于统计分析 */
        val refer: String
    ) {

        /**
         * Copies the builder's values; the three Lazy objects are the same instances the builder
         * holds, so each check still runs at most once. An unset context or appInfo throws
         * UninitializedPropertyAccessException here.
         */
        constructor(builder: LaunchConfigBuilder) : this(
            builder.context,
            builder.appInfo,
            builder.placeId,
            builder.useAnim,
            builder.useAd,
            builder.autoStart,
            builder.isPrivate,
            builder.showAd,
            builder.toLock,
            builder.running,
            builder.refer
        )

        override fun toString(): String {
            // Kotlin's lazy toString prints the value only once it has been computed, so logging a
            // config never triggers the VIP, lock, ad or running lookups.
            return "Config(context=$context, appInfo=$appInfo, placeId=$placeId, useAnim=$useAnim, " +
                    "useAd=$useAd, autoStart=$autoStart, isPrivate=$isPrivate, showAd=$showAd, " +
                    "toLock=$toLock, running=$running, refer='$refer')"
        }
    }

    /**
     * [LaunchConfig] 构建器
     *
     * 封装所有启动参数的收集与默认值，并在 [build] 时创建惰性属性：
     * - [running]：目标应用是否正在运行
     * - [showAd]：根据 placeId、动态开关与开屏广告频控决定是否展示开屏广告
     * - [toLock]：是否需要跳转锁屏 Activity
     */
    class LaunchConfigBuilder {

        /**
         * The helpers take the whole builder, so the lambdas made in build read the builder's
         * fields when they are first evaluated, not when build runs.
         */
        companion object {
            /** 默认 placeId */
            private const val DEFAULT_PLACE_ID = 2
            /** 默认 refer */
            private const val DEFAULT_REFER = "unknown"

            /** 目标应用是否正在运行 */
            private fun isAdLoaded(builder: LaunchConfigBuilder): Boolean {
                // Supplies the running flag from AppLaunchManager.hasAdFor for this package and
                // uid; dispatchLaunch and onBundleReady read that flag as whether the target is
                // running.
                return AppLaunchManager.instance.hasAdFor(
                    builder.appInfo.packageName,
                    builder.appInfo.uid
                )
            }

            /** 是否允许展示开屏广告，包含动态开关和 placeId 频控。 */
            private fun isFrequencyAllowed(builder: LaunchConfigBuilder): Boolean {
                // Example: placeId 2 (home, private zone, auto-start) needs DynamicInfoUtil
                // enabled and isSplashAllowed true; placeId 3 needs only isSplashAllowed. With
                // placeId 2 and the switch off, isSplashAllowed is not called at all.
                return (builder.placeId != DEFAULT_PLACE_ID || DynamicInfoUtil.isEnabled())
                        && AdManagerOfSplash.isSplashAllowed(builder.context, builder.placeId)
            }

            /**
             * 判断是否需要跳转到 [com.brabezo.home.grid.LockActivity]。
             * 非专区启动、VIP 且应用已加锁时返回 true。
             */
            private fun isAutoStartAllowed(builder: LaunchConfigBuilder): Boolean {
                // Supplies toLock; the private check comes first, so private zone launches never
                // lock and skip the VIP and lock lookups.
                return !builder.isPrivate
                    && VipUtils.isVip(builder.context)
                    && LockAppManager.isLocked(builder.context, builder.appInfo)
            }
        }

        /** 启动使用的上下文 */
        lateinit var context: Context
        /** 目标应用信息 */
        lateinit var appInfo: AppInfo
        /**
         * 启动入口场景标识。
         * 默认为 [DEFAULT_PLACE_ID]。
         */
        var placeId: Int = DEFAULT_PLACE_ID
            /**
             * The setters are private, so these values change only through the with-methods below,
             * each returning the builder for chaining.
             */
            private set
        /** 是否展示启动动画弹窗 */
        var useAnim: Boolean = false
            private set
        /** 是否尝试展示开屏广告；专区等特殊入口会显式关闭。 */
        var useAd: Boolean = true
            private set
        /**
         * 启动来源标识。
         * 默认为 [DEFAULT_REFER]。
         */
        var refer: String = DEFAULT_REFER
            /**
             * Stays "unknown" only if withRefer is skipped; every entry in this object sets it.
             */
            private set
        /** 是否为保活服务自启动 */
        var autoStart: Boolean = false
            private set
        /** 是否为专区启动 */
        var isPrivate: Boolean = false
            private set
        /** 是否展示开屏广告 */
        lateinit var showAd: Lazy<Boolean>
        /** 是否跳转锁屏 */
        lateinit var toLock: Lazy<Boolean>
        /** 目标应用是否正在运行 */
        lateinit var running: Lazy<Boolean>

        /** 设置 Context */
        fun withContext(context: Context) = apply { this.context = context }

        /** 设置目标应用信息 */
        fun withAppInfo(appInfo: AppInfo) = apply { this.appInfo = appInfo }

        /** 设置是否展示动画 */
        fun withUseAnim(useAnim: Boolean) = apply { this.useAnim = useAnim }

        /** 设置是否尝试展示开屏广告。 */
        fun withUseAd(useAd: Boolean) = apply { this.useAd = useAd }

        /** 设置是否为保活自启动 */
        fun withAutoStart(autoStart: Boolean) = apply { this.autoStart = autoStart }

        /**
         * 设置启动入口场景标识。
         */
        fun withPlaceId(placeId: Int) = apply { this.placeId = placeId }

        /**
         * 设置启动来源标识。
         */
        fun withRefer(refer: String) = apply { this.refer = refer }

        /**
         * 设置是否为专区启动。
         */
        fun withPrivate(isPrivate: Boolean) = apply { this.isPrivate = isPrivate }

        /** 创建惰性属性并构建配置实例 */
        fun build(): LaunchConfig {
            // The lambdas capture this builder and run on whichever thread first reads .value,
            // usually the background thread in dispatchLaunch; Kotlin's default lazy is
            // synchronized, so each check is computed once.
            running = lazy { isAdLoaded(this) }
            showAd = lazy { isFrequencyAllowed(this) }
            toLock = lazy { isAutoStartAllowed(this) }
            // Any exception here is caught by the calling entry, which prints it and abandons the
            // launch before any check or report.
            val config = LaunchConfig(this)
            return config
        }
    }


    // ==================== 启动流程 ====================

    /**
     * 应用启动公共骨架
     * 专区应用先检查安装状态，其余应用先经过启动检查，随后依次完成权限、资源包与 OBB 检查，并在前置条件满足后触发启动回调。
     */
    private fun checkAndLaunch(config: LaunchConfig, startCallback: () -> Unit) {
        val context = config.context
        val appInfo = config.appInfo
        // Private launches skip checkCanStart; the owned-path or assistant test takes its place.
        if (config.isPrivate) {
            val path = appInfo.path
            val localPath = ApkPathUtil.isOwnedPath(context, path)
            // Continues when the APK path belongs to this app or the assistant is installed.
            // Otherwise only the install is started and startCallback is never called, so that
            // launch ends here.
            if (localPath || AssistantPermissions.isAssistantInstalled(context)) {
                runOnUiThread {
                    continueLaunch(context, config, startCallback)
                }
            } else {
                runOnUiThread {
                    installApp(context, appInfo)
                }
            }
        } else {
            // Non-private launches continue into the permission chain only through the callback
            // that checkCanStart calls.
            runOnUiThread {
                downloadAndContinue(context, appInfo, config, startCallback)
            }
        }
    }

    private fun startApp(config: LaunchConfig) {
        "startApp: $config"
        // startAppCallback wraps dispatchLaunch, so whatever thread the final OBB callback arrives
        // on, the lock and ad work runs off the main thread.
        checkAndLaunch(config) { startAppCallback(config) }
    }


    // ==================== 后台回调线程 ====================
    private fun startAppCallback(config: LaunchConfig)= runOnBackgroundThread {
        dispatchLaunch(config)
    }

    /**
     * 需要加锁时跳转锁屏页；否则按广告配置上报并展示开屏广告，最后继续启动。
     */
    private fun dispatchLaunch(config: LaunchConfig) {
        // Reading toLock computes the VIP and lock lookups here. When it is true, the ad,
        // animation and finishLaunch steps are all skipped and LockActivity receives the launch
        // data instead.
        val toLock = config.toLock.value
        if (toLock) {
            sendToProxyActivity(config)
        } else {
            val context = config.context
            val placeId = config.placeId
            val eventBuilder = EventBuilder(placeId)
            val useAd = config.useAd
            // Step 1 is reported only for ad-capable configs; private zone and auto-start launches
            // set useAd false and report no ad events at all.
            if (useAd) {
                AdEventReporter.reportStep(context, 1, placeId)
            }
            if (useAd) {
                val adMgrSp = AdManagerOfSplash
                // A blocked splash skips every later ad event and falls through to the animation
                // and finishLaunch path below.
                val forbid = adMgrSp.isFpSplashBlocked(context, placeId)
                if (!forbid) {
                    AdEventReporter.report(
                        context, eventBuilder
                            .withType(AdEventType.FREQUENCY_CHECK).build()
                    )
                }
                if (!forbid) {
                    // showAd is read only when ads are allowed and the splash is not blocked, so
                    // its frequency checks run only in that case.
                    val showAd = config.showAd.value
                    if (showAd) {
                        AdEventReporter.reportStep(context, 6, placeId)
                        AdEventReporter.report(
                            context, eventBuilder
                                .withType(AdEventType.FREQUENCY_SUCCESS).build()
                        )
                        AdEventReporter.report(
                            context, eventBuilder
                                .withType(AdEventType.CONFIG_LEGAL).build()
                        )
                    }
                    // With a splash, finishing is left to the splash callback and the method
                    // returns early, so finishLaunch runs once, from finishLaunchCallback, and not
                    // again below.
                    if (showAd) {
                        runOnUiThread {
                            prepareLaunch(context, config)
                        }
                        // The cast requires config.context to be an Activity whenever a splash is
                        // shown; the splash is requested from this background thread while the
                        // dialog work is queued for the UI thread.
                        adMgrSp.showSplashOnEntry(context as Activity, placeId) { finishLaunchCallback(config) }
                        return
                    }
                }
            }
            // Example: a home launch with running true and useAnim false shows no dialog;
            // auto-start sets useAnim true, so it always shows one.
            if (config.useAnim || !config.running.value) {
                runOnUiThread {
                    prepareLaunchAsync(context, config)
                }
            }
            // Reached by every launch that is neither locked nor handed to a splash.
            finishLaunch(config)
        }
    }

    // ==================== 界面清理 ====================

    private fun prepareLaunch(context: Context, config: LaunchConfig) {
        // The splash and non-splash paths do the same UI work through cleanupAfterLaunch.
        cleanupAfterLaunch(context, config.appInfo)
    }

    private fun finishLaunchCallback(config: LaunchConfig) {
        // Invoked by AdManagerOfSplash once the splash ends, so the launch continues after the ad.
        finishLaunch(config)
    }

    private fun prepareLaunchAsync(context: Context, config: LaunchConfig) {
        cleanupAfterLaunch(context, config.appInfo)
    }

    // ==================== 安装 ====================

    /**
     * 对未安装的专区应用发起安装。
     */
    private fun installApp(context: Context, appInfo: AppInfo) {
        // No callback is passed, so nothing in this object resumes the launch after the install.
        B32InstallHelper.installB32(context, appInfo, null)
    }


    // ==================== 权限 ====================

    private fun downloadAndContinue(context: Context, appInfo: AppInfo, config: LaunchConfig, callback: () -> Unit) {
        B32InstallHelper.getInstance().checkCanStart(context, appInfo) {
            // Only this callback moves a non-private launch on to the permission checks.
            continueAfterDownload(context, config, callback)
        }
    }

    private fun continueAfterDownload(context: Context, config: LaunchConfig, callback: () -> Unit) {
        // Both branches of checkAndLaunch meet in the same permission chain.
        checkPermissionsAndLaunch(context, config, callback)
    }

    private fun continueLaunch(context: Context, config: LaunchConfig, callback: () -> Unit) {
        // Used by the private branch after the owned-path or assistant test passes.
        checkPermissionsAndLaunch(context, config, callback)
    }

    // ==================== 权限检查 ====================

    /**
     * 顺序检查启动所需条件
     * 先经 [PermissionChecker] 检查权限，成功后依次执行后续检查，全部通过后执行 [callback]。
     * 失败时走 [onPermissionDenied]。
     *
     * @param context 上下文
     * @param config 启动参数
     * @param callback 所有检查通过后执行的启动回调
     */
    private fun checkPermissionsAndLaunch(context: Context, config: LaunchConfig, callback: () -> Unit) {
        val appInfo = config.appInfo
        val uid = appInfo.uid
        val packageName = appInfo.packageName
        // Each step passes a success lambda that calls the next step, so the order is fixed by
        // nesting and callback runs only after every check passes.
        PermissionChecker.checkPermissions(
            context, uid, packageName,
            {
                ensureAppSupported(context, appInfo, config, callback)
            },
            {
                // Every failure handler in the chain ends in finishShortCut, which does nothing
                // unless the context is a live ShortCutActivity.
                onPermissionDenied(context)
            }
        )
    }

    /**
     * 后续校验链：
     * 1. 检查应用是否受支持
     * 2. 启动提示
     * 3. 检查功能
     * 4. 检查资源包
     * 5. 检查 OBB 文件
     * 6. 以上成功后执行 callback
     * 任意步骤条件不满足，直接走 [finishShortCut] 返回。
     */
    private fun ensureAppSupported(context: Context, appInfo: AppInfo, config: LaunchConfig, callback: () -> Unit) {
        // First link after permissions: the support dialog decides whether the chain goes on.
        AppSupportManager.showRemoveNotSupportedDialog(
            context, appInfo,
            {
                ensureStartTipShown(context, appInfo, config, callback)
            },
            {
                onAppSupportFailed(context)
            })
    }

    private fun ensureStartTipShown(context: Context, appInfo: AppInfo, config: LaunchConfig, callback: () -> Unit) {
        // Success moves on to the feature check; failure closes the shortcut shell.
        AppStartTipHelper.instance.showAppStartTipWithCallbacks(context, appInfo,
            {
                ensureFeaturePermission(context, appInfo, config, callback)
            },
            {
                onStartTipFailed(context)
            })
    }

    private fun ensureFeaturePermission(context: Context, appInfo: AppInfo, config: LaunchConfig, callback: () -> Unit) {
        // The feature check is keyed by package name only.
        PhoneCheckHelper.checkFeature(context, appInfo.packageName,
            {
                ensureAssetPacks(context, config, callback)
            },
            {
                onFeatureFailed(context)
            })
    }

    private fun ensureAssetPacks(context: Context, config: LaunchConfig, callback: () -> Unit) {
        // The whole config goes to the asset pack check, not just the package.
        AssetPacksUtil.checkAssetPacks(context, config,
            {
                ensureObbFiles(context, config, callback)
            },
            {
                onAssetPacksFailed(context)
            })
    }

    private fun ensureObbFiles(context: Context, config: LaunchConfig, callback: () -> Unit) {
        // The OBB check builds its state from the context and package name alone.
        ObbUtil.checkObbUpdate(context, ObbConfigState(ObbConfigState.AppInfo(context, config.appInfo.packageName)),
            {
                invokeCallback(callback)
            },
            {
                onObbFailed(context)
            })
    }

    /** 所有前置条件满足后执行启动回调。 */
    private fun invokeCallback(callback: () -> Unit) {
        // For every launch, this callback is the one startApp passes, which moves dispatchLaunch
        // to the background.
        callback.invoke()
    }

    private fun onObbFailed(context: Context) {
        // Like the other failure handlers below, it leaves non-shortcut contexts untouched.
        finishShortCut(context)
    }

    private fun onAssetPacksFailed(context: Context) {
        finishShortCut(context)
    }

    private fun onFeatureFailed(context: Context) {
        finishShortCut(context)
    }

    private fun onStartTipFailed(context: Context) {
        finishShortCut(context)
    }

    private fun onAppSupportFailed(context: Context) {
        finishShortCut(context)
    }

    /** 权限被拒绝后的收尾，负责关闭快捷启动壳。 */
    private fun onPermissionDenied(context: Context) {
        finishShortCut(context)
    }

    // ==================== 启动 ====================

    /**
     * 在后台线程分发启动：arm64 应用交由 64 位组件处理，其余应用切回主线程继续。
     */
    private fun finishLaunch(config: LaunchConfig) = runOnBackgroundThread {
        // arm64 apps are handed to the ".b64" companion package; for them neither reportLaunch nor
        // the shortcut close in onBundleReady runs here.
        val arm64 = config.appInfo.isArm64
        if (arm64) startPermissionRequest(config)
        else runOnUiThread {
            // Other apps go to the UI thread for the assistant bundle step.
            ensureCompleteThen(config)
        }
    }

    /**
     * ensureBundle 完成后发起启动并按 placeId 做快捷方式收尾。
     */
    private fun ensureCompleteThen(config: LaunchConfig) {
        val context = config.context
        val appInfo = config.appInfo
        // ensureBundleThen calls its callback directly, so onBundleReady runs on the UI thread
        // here.
        ensureBundleThen(context, appInfo) { onBundleReady(config) }
    }

    /**
     * bundle 处理完成后启动应用。
     * 快捷方式入口且目标应用正在运行时关闭快捷启动壳。
     */
    private fun onBundleReady(config: LaunchConfig) {
        // reportLaunch moves to the background itself, so this call does not block the UI thread.
        reportLaunch(config)
        // Example: a shortcut launch (placeId 3) whose running flag is true closes the
        // ShortCutActivity; a home launch with placeId 2 never does here.
        if (config.placeId == 3 && config.running.value) finishShortCut(config.context)
    }

    private fun startPermissionRequest(config: LaunchConfig) {
        val intent = Intent()
        // The target component lives in a package named after this app's package plus ".b64".
        intent.component = ComponentName(
            "${config.context.packageName}.b64",
            "com.galtenor.kxqp.sdk.PermissionRequestActivity"
        )
        intent.setPackage("${config.context.packageName}.b64")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // "from" and "type" are both fixed at 2 for this hand-off.
        intent.putExtra("from", 2)
        intent.putExtra("type", 2)
        intent.putExtra("path", config.appInfo.path)
        intent.putExtra("pkg", config.appInfo.packageName)
        intent.putExtra("uid", config.appInfo.uid)
        // The path, package, uid and private flag are enough for the companion to continue the
        // launch.
        intent.putExtra("isPrivate", config.isPrivate)
        // If the companion package is missing, startActivity throws ActivityNotFoundException. It
        // is caught and printed, and the launch ends with no report.
        try {
            config.context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ==================== 主页启动 ====================

    /**
     * 初始化主页启动。
     * 构建配置、启动并上报。
     */
    private fun doLaunchApp(appInfo: AppInfo?, context: Context?, refer: String) {
        // 1. 记录应用包名
        PackageUsageTracker.onPackageRemoved(appInfo!!.packageName)

        // 2. 构建启动配置
        val config = try {
            // A null appInfo has already thrown at the tracker call above, outside this try. A
            // null context throws here and is caught, which ends the launch before any check or
            // report.
            LaunchConfigBuilder()
                .withContext(context!!)
                .withAppInfo(appInfo)
                .withPlaceId(2)
                .withRefer(refer)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            // Returning skips startApp and all reports, so a failed build leaves no launch
            // statistics.
            return
        }

        // 3. 初始化应用启动
        startApp(config)

        // 4. 上报
        StartStatisticUtil.reportLaunchFromShortcut(context, appInfo, false)
        // These reports run as soon as startApp returns, whether or not the checks later pass.
        StartStatisticUtil.reportAppLaunch(context, appInfo, refer)

        // 5. 记录启动来源
        GradeDialogManager.recordLaunchSource(1)
        // Runs for every home launch with a built config, keyed by uid and package.
        LocaleUpdateHelper.updateChromeLocale(appInfo.uid, appInfo.packageName)
    }

    // ==================== 快捷方式 ====================

    /**
     * 初始化快捷方式启动。
     * 构建配置、启动并上报。
     */
    private fun doLaunchShortcut(appInfo: AppInfo?, context: Context?) {
        // 1. 记录应用包名
        PackageUsageTracker.onPackageRemoved(appInfo!!.packageName)

        // 2. 构建启动配置
        val config = try {
            // Same build as the home entry except placeId 3 and the fixed "shortcut" refer.
            LaunchConfigBuilder()
                .withContext(context!!)
                .withAppInfo(appInfo)
                .withPlaceId(3)
                .withRefer("shortcut")
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // 3. 初始化应用启动
        startApp(config)

        // 4. 上报
        StartStatisticUtil.reportLaunchFromShortcut(context, appInfo, true)
        // The shortcut flag passed above is true here and false on the home path.
        StartStatisticUtil.reportAppLaunch(context, appInfo, "shortcut")

        // 5. 记录启动来源（快捷方式启动）
        GradeDialogManager.recordLaunchSource(2)
        // Source 2 marks shortcut launches; the home path records 1.
        LocaleUpdateHelper.updateChromeLocale(appInfo.uid, appInfo.packageName)
    }
    // ==================== 专区启动 ====================

    /**
     * 初始化专区启动。
     * 构建配置并启动。
     */
    private fun doLaunchInPrivateZone(context: Context?, appInfo: AppInfo?) {

        // 1. 构建启动配置
        val config = try {
            // Unlike the other entries, there is no tracker call and appInfo!! sits inside the
            // try, so a null appInfo is caught. placeId stays at the default 2 and useAd false
            // means showAd is never read.
            LaunchConfigBuilder()
                .withContext(context!!)
                .withAppInfo(appInfo!!)
                .withUseAd(false)
                .withPrivate(true)
                .withRefer("private_zone")
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            // Nothing is reported when the config cannot be built.
            return
        }

        // 2. 初始化应用启动
        startApp(config)

        // 3. 上报
        StartStatisticUtil.reportAppLaunch(context, appInfo, "private_zone")
    }
    // ==================== 保活自启动 ====================

    /**
     * 初始化保活服务自启动。
     * 使用动画、跳过广告。
     */
    private fun doAutoStartApp(appInfo: AppInfo?, context: Context?, refer: String) {
        // 1. 记录应用包名
        PackageUsageTracker.onPackageRemoved(appInfo!!.packageName)

        // 2. 构建启动配置（保活服务：使用动画、跳过广告）
        val config = try {
            // Auto-start always shows the animation dialog and never reaches the splash code,
            // since useAd is false.
            LaunchConfigBuilder()
                .withContext(context!!)
                .withAppInfo(appInfo)
                .withPlaceId(2)
                .withUseAd(false)
                .withUseAnim(true)
                .withAutoStart(true)
                .withRefer(refer)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            // Returning here also skips clearing the auto-start flag below.
            return
        }

        // 3. 初始化应用启动
        startApp(config)

        // 4. 上报
        StartStatisticUtil.reportCloneLaunch(context, appInfo)
        // Auto-start reports through reportCloneLaunch rather than reportLaunchFromShortcut.
        StartStatisticUtil.reportAppLaunch(context, appInfo, refer)

        // 5. 重置自启标记
        if (isAutoStartEnabled(context)) {
            // Clearing the flag makes later autoStartAppIfEnabled calls do nothing; autoStartApp
            // itself still launches.
            disableAutoStartFlag(context)
        }
    }
    // ==================== 自启动开关 ====================

    /** 从 SP 读取保活自启开关。 */
    @JvmStatic
    fun isAutoStartEnabled(context: Context): Boolean {
        // Returns true when the key was never written, so auto-start is allowed until the first
        // auto-start launch clears it.
        return SharedPrefsUtil.getBoolean(
            context,
            "sundry_config",
            "auto_start_flag",
            true
        )
    }

    /**
     * 关闭保活自启开关。
     */
    private fun disableAutoStartFlag(context: Context) {
        // Writes the same file and key read by isAutoStartEnabled.
        SharedPrefsUtil.putBoolean(
            context,
            "sundry_config",
            "auto_start_flag",
            false
        )
    }

    // ==================== 启动上报 ====================

    /**
     * 在后台线程把启动参数交给 [AppLaunchManager]，启动目标应用。
     */
    private fun reportLaunch(config: LaunchConfig) = runOnBackgroundThread {
        // The builder itself is passed, not a built object. fromLaunch is always true, and refer
        // carries the entry value such as "click_icon", "shortcut", "private_zone" or the
        // keep-alive caller's refer.
        AppLaunchManager.instance.sendReport(
            config.context,
            AppLaunchManager.LaunchReportBuilder()
                .withUid(config.appInfo.uid)
                .withPackageName(config.appInfo.packageName)
                .withPath(config.appInfo.path)
                .withFromLaunch(true)
                .withAutoStart(config.autoStart)
                .withRefer(config.refer)
        )
    }

    // ==================== 回调线程调度 ====================

    /**
     * 后台线程回调调度。
     * 如果当前已在后台线程，直接执行；否则提交到后台线程池。
     */
    private fun runOnBackgroundThread(runnable: Runnable) {
        // A thread with no looper has a null myLooper and counts as a background thread.
        val isMainThread = Looper.getMainLooper() == Looper.myLooper()
        if (!isMainThread) {
            // Running inline keeps nested launch steps on the current worker instead of queueing
            // them again.
            runnable.run()
        } else {
            // Only a main-thread caller gets handed to ThreadUtil.
            ThreadUtil.runInBackground(runnable)
        }
    }

    /**
     * UI 线程回调调度。
     * 如果当前已在主线程，直接执行；否则切回主线程执行。
     */
    private fun runOnUiThread(runnable: Runnable) {
        val isMainThread = Looper.getMainLooper() == Looper.myLooper()
        // On the main thread the work runs immediately, in order with the caller's next steps.
        if (isMainThread) {
            runnable.run()
        } else {
            ThreadUtil.runOnUi(runnable)
        }
    }

    // ==================== 快捷方式完成 ====================

    /**
     * 关闭仍存活的 [ShortCutActivity] 壳页面。
     */
    private fun finishShortCut(context: Context) {
        // Other contexts, such as a plain Activity or the application context, are ignored, and
        // finish is called only when DialogUtil reports the activity alive.
        if (context is ShortCutActivity && DialogUtil.isActivityAlive(context)) {
            context.finish()
        }
    }

    // ==================== 锁屏跳转 ====================

    private fun sendToProxyActivity(config: LaunchConfig) {
        // LockActivity is addressed explicitly within this app's own package.
        val intent = Intent(config.context, LockActivity::class.java)
        intent.setPackage(config.context.packageName)
        val bundle = Bundle()
        bundle.putString("path", config.appInfo.path)
        bundle.putString("iconPath", config.appInfo.iconPathAlt)
        bundle.putString("packageName", config.appInfo.packageName)
        bundle.putInt("uid", config.appInfo.uid)
        bundle.putBoolean("arm64", config.appInfo.isArm64)
        // fromShortCut is true only for placeId 3 launches.
        bundle.putBoolean("fromShortCut", config.placeId == 3)
        intent.putExtras(bundle)
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity.
        if (config.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        config.context.startActivity(intent)
    }

    /**
     * 执行启动后的 UI 工作。
     * 拉起动画弹窗、重置停止任务。
     */
    private fun cleanupAfterLaunch(context: Context, appInfo: AppInfo) {
        // The dialog is shown first, then the dismissal timer restarts.
        startAppProcess(context, appInfo)
        rescheduleStop()
    }

    /**
     * 显示启动动画弹窗。
     * 使用应用信息填充弹窗内容。
     */
    private fun startAppProcess(context: Context, appInfo: AppInfo) {
        // Auto-dismiss is off, so the dialog closes only through stopTask or other callers of
        // dismissDialog.
        StartAnimationDialog.getInstance()
            .withDialogInfo(appInfo)
            .setRunning(true)
            .setAutoDismiss(false)
            .showAnimationDialog(context)
    }

    // ==================== 动画停止调度 ====================

    private fun rescheduleStop() {
        mainHandler.removeCallbacks(stopTask)
        // Example: launches at 0 s and 30 s leave one dismissal pending, at 130 s.
        mainHandler.postDelayed(stopTask, TimeUnit.SECONDS.toMillis(100))
    }

    /**
     * 停止动画弹窗的 Handler 回调
     */
    private fun runStopTask() {
        val animDialog = StartAnimationDialog.getInstance()
        // Runs on the main thread through mainHandler and closes the shared dialog instance.
        animDialog.dismissDialog()
    }

    // ==================== 启动路由 ====================

    /**
     * 助手已安装时先检查助手权限 bundle，为空则预启动助手后重试，随后执行回调。
     */
    private fun ensureBundleThen(context: Context, appInfo: AppInfo, callback: () -> Unit) {
        // Without the assistant, the callback runs at once.
        val assistantInstalled = AssistantPermissions.isAssistantInstalled(context)
        if (assistantInstalled) {
            var bundle = AssistantPermissions.checkAssistantPermission(
                context, AssistantPermissions.buildPermissionList(context, appInfo.packageName), null
            )
            "onResult: bundle = $bundle".also { }
            // A null bundle leads to one pre-start of the assistant and one more check; there is
            // no further retry.
            if (bundle == null) {
                AssistantPermissions.preStartAssistant(context)
                bundle = AssistantPermissions.checkAssistantPermission(
                    context, AssistantPermissions.buildPermissionList(context, appInfo.packageName), null
                )
                "onResult: bundle1 = $bundle".also { }
            }
            // The callback runs whether or not the second check returned a bundle.
            callback.invoke()
        } else {
            callback.invoke()
        }
    }

}
