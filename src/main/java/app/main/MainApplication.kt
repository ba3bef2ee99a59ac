/*
 * Drives main-process startup in two phases. attachBaseContext starts background coroutines for
 * crash handling, A/B groups and a stored "doa" check, then runs AppInitializer synchronously.
 * onCreate registers push handlers and lifecycle callbacks, then one coroutine updates launch
 * counters, loads AppConfig, starts StartupTracker, runs startAgreed only when
 * DataStore.privacyAgreed is true, and finishes with checks and log cleanup. Statistics
 * registration runs separately on a ThreadUtil worker, so it is not ordered against that
 * coroutine. startAgreed is public because it is also run after consent.
 */
package app.main

import android.app.Application
import android.content.Context
import android.os.Process
import android.text.TextUtils
import common.CoroutineLauncher
import app.crash.CrashHandler
import app.push.CandidateAppPushHandler
import app.push.DialogPushHandler
import app.push.DownloadedAppPushHandler
import app.push.PayPushHandler
import app.push.PushHandler
import app.push.PushHandlerRegistry
import app.push.PushTypeFourHandler
import app.push.WebViewPushHandler
import com.galtenor.kxqp.ads.util.AdManagerOfAppOpen
import com.galtenor.kxqp.ads.util.NewAdConfigUtil
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.pay.util.ProductConfigUtil
import com.galtenor.kxqp.push.PushNotifier
import com.galtenor.kxqp.util.ActivityIconUtil
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.AnalyticsTracker
import com.galtenor.kxqp.util.AppConfig
import com.galtenor.kxqp.util.AppInitializer
import com.galtenor.kxqp.util.CacheWarmer
import com.galtenor.kxqp.util.ConfigManager
import device.DeviceIdUtils
import com.galtenor.kxqp.util.DoaDetector
import com.galtenor.kxqp.util.LifecycleUtil
import com.galtenor.kxqp.util.LogCleaner
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.NewUserHelper
import com.galtenor.kxqp.util.RecommendManager
import com.galtenor.kxqp.util.ReportConfig
import com.galtenor.kxqp.util.RewardUtil
import com.galtenor.kxqp.util.ServiceAbUtil
import prefs.SharedPrefsUtil
import com.galtenor.kxqp.util.StartupChecks
import com.galtenor.kxqp.util.StartupTracker
import com.galtenor.kxqp.util.StatisticsProvider
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.TokenStore
import com.galtenor.kxqp.util.VMCapFlagUtil
import java.util.Random
import java.util.UUID

object MainApplication : BaseApplication() {

    /**
     * Passed to AppConfig.init inside the onCreate coroutine.
     */
    private val configValue = "YOUR_APP_KEY"

    override fun attachBaseContext(app: Application, base: Context) {
        super.attachBaseContext(app, base)

        // Runs before onCreate, so its work starts ahead of the plugin and lifecycle registration
        // there.
        initAsyncTasks(app)
    }

    override fun onCreate() {
        super.onCreate()

        // 注册插件
        registerPlugins()

        // 初始化
        LifecycleUtil.registerLifecycleCallbacks(application)
        // Called for its side effect; the returned instance is not kept.
        AdManagerOfAppOpen.getInstance(application)

        // Launch counters are updated before AppConfig loads, and the consent gate is checked only
        // after StartupTracker has started, so startAgreed can stop it.
        CoroutineLauncher.launch {
            updateLaunchStats()

            AppConfig.init(application, configValue)
            AppConfig.load()
            StartupTracker.start(application)

            if (DataStore.privacyAgreed.value) {
                startAgreed()
            }
            StartupChecks.runChecks()
            LogCleaner.clean(application)
        }
        // Started after the coroutine is launched but on another thread, so it may run before or
        // after updateLaunchStats.
        scheduleStatsRegistration()
    }

    /**
     * The start steps that wait for privacy consent: run at each start once it was agreed, and by
     * the launcher's privacy dialog when the user agrees.
     */
    fun startAgreed() {
        NetworkHelper.getInstance().startMonitoring(application)
        // Set before ConfigManager.init is called, so configs from that point go to
        // ReportConfig.applyConfig.
        ConfigManager.setListener { config ->
            ReportConfig.applyConfig(config)
        }
        ConfigManager.init(application)
        ProductConfigUtil.queryProductConfig(application)
        NewAdConfigUtil.fetchAdConfig(application)
        RewardUtil.pullConfig(application)
        ActivityIconUtil.fetchActivities(application)
        VMCapFlagUtil.getInstance(application).pullFlagConfig()
        NewUserHelper.init()
        RecommendManager.startRecommend(application)
        CacheWarmer.warmUp(application)
        AnalyticsTracker.init(application)
        // TokenStore is seeded from the stored user token.
        TokenStore.setToken(DataStore.userToken)
        PushNotifier.initToken(application)

        // The tracker is stopped only when privacy was agreed; otherwise the one started in
        // onCreate is left running.
        StartupTracker.stop()
    }

    /** 初始化异步任务 */
    private fun initAsyncTasks(context: Context) {
        // The three child launches are independent, so crash install, A/B groups and the check
        // below have no fixed order among themselves.
        CoroutineLauncher.launch {
            CoroutineLauncher.launch {
                CrashHandler.instance.install(application)
            }

            CoroutineLauncher.launch {
                AbTestHelper.applyAbTestGroups()
            }

            CoroutineLauncher.launch {
                // 已标记时直接结束进程
                val flag = SharedPrefsUtil.getInt(application, "doa_config", "doa_flag", 0)
                if (flag == 1) {
                    Process.killProcess(Process.myPid())
                }

                // 仅在尚未检查过时检测一次
                val hasChecked = SharedPrefsUtil.getBoolean(application, "doa_config", "has_checked", false)
                // has_checked is written only when the detector returns false; a true result kills
                // the process first, so detection runs again at the next start.
                if (!hasChecked) {
                    val isDoa = DoaDetector.isDoa(application)
                    if (isDoa) {
                        Process.killProcess(Process.myPid())
                    } else {
                        SharedPrefsUtil.putBoolean(application, "doa_config", "has_checked", true)
                    }
                }
            }
        }

        AppInitializer.init(context)
    }

    // 生成统计用 cqid
    private fun ensureStatisticsId(context: Context) {
        // 已有id
        val existId = SharedPrefsUtil.getString(context, "hello", "statistics_cqid", "")
        // An existing non-empty id is kept, so the id is made once per install.
        if (!TextUtils.isEmpty(existId)) return

        // 没有id，生成一个
        val androidId = DeviceIdUtils.getDeviceId(context)
        // A null id or one of five or fewer characters stores nothing, so the next call tries
        // again; more than five keeps the first-three and last-three slices from overlapping.
        if (androidId != null && androidId.length > 5) {
            val sb = StringBuilder()
            //cqid 由 android_id 前3位和后3位、时间戳后4位、10位随机字符组成
            val prefix = androidId.substring(0, 3)
            val postfix = androidId.substring(androidId.length - 3)
            val timestamp = System.currentTimeMillis().toString()
            // Last four digits of the millisecond clock, e.g. "…1234" gives "1234".
            val curTime = timestamp.substring(timestamp.length - 4)
            sb.append(prefix).append(postfix).append(curTime)

            val random = Random()
            for (i in 0 until 10) {
                val randomVal = random.nextInt(36)
                // nextInt(36) gives 0..35; 10..35 plus 87 is char codes 97..122, so 10 becomes 'a'
                // and 35 'z', while 0..9 are appended as digits, giving a 20-character id in
                // total.
                if (randomVal > 9) {
                    sb.append((randomVal + 87).toChar())
                } else {
                    sb.append(randomVal.toString())
                }
            }

            SharedPrefsUtil.putString(context, "hello", "statistics_cqid", sb.toString())
        }
    }

    /** 更新启动统计 */
    private fun updateLaunchStats() {
        DataStore.ensureInitialized()
        // Incremented on every launch, before AppConfig loads.
        DataStore.launchCount.value = DataStore.launchCount.value + 1
        // A UUID is stored only while the value is empty; this id is kept apart from the cqid.
        if (DataStore.statisticsId.value.isEmpty()) {
            DataStore.statisticsId.value = UUID.randomUUID().toString()
        }
    }


    //--------- 插件注册 ---------//

    /** 注册插件 */
    private fun registerPlugins() {
        // The handlers are built only when the registry reads the lazy value.
        val plugins = lazy {
            listOf<PushHandler>(
                PushTypeFourHandler(),
                DownloadedAppPushHandler(),
                PayPushHandler(),
                DialogPushHandler(),
                WebViewPushHandler(),
                CandidateAppPushHandler()
            )
        }
        PushHandlerRegistry.register(plugins)
    }

    //--------- 延迟注册 --------//

    /** 调度统计注册 */
    private fun scheduleStatsRegistration() {
        ThreadUtil.execute {
            registerStatsProvider()
        }
    }

    /** 注册统计 Provider */
    private fun registerStatsProvider() {
        ServiceAbUtil.fetchNewUserAbInfo()
        ensureStatisticsId(application)
        // The flag defaults to true, so a missing key is reported as 1.
        val isFirstStart = if (SharedPrefsUtil.getBoolean(application, "extractInfo", "gameCenterFirstStart", true)) 1 else 0
        // The package name is what is passed as the second argument below.
        val appVersionName = "${application.packageName}"
        // The authority is the package name plus ".staticslioprovider", with "200" passed
        // alongside.
        StatisticsProvider.init(application, appVersionName,"${application.packageName}.staticslioprovider", "200", isFirstStart)
    }
}
