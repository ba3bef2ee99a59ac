/*
 * Decides whether a splash or full-screen ad may be shown for a place id, loads ads through API or
 * SDK factories, and shows them with a timeout. It keeps failure counts and show times in the
 * SharedPrefs group "adSwitcherTime". Eligibility runs shouldSkipSplash first (intercept, VIP,
 * ad-allowed), then canShowAd (failure limit, global minimum gap, per-layout loop interval). Two
 * cache paths exist. When AbTestHelper.isTestGroup() is true, CachePoolUtil is used and preloadAd
 * refills it; otherwise showSplash polls AdFactoryRegistry.loaderFactories and tryShowCachedAd
 * refills it on a background thread. When no ad is available a local splash is shown, and
 * DataStore.adRequesting is set true while a request runs and posted false when the flow ends.
 */
package ad.reward

import ad.core.AdFactory
import ad.core.AdManagerBase
import ad.event.AdEventType
import ad.event.CacheCheckStage
import app.ads.BaseAdListener
import app.ads.FullScreenAdListener
import vast.model.AdConfig
import vast.model.AdError
import vast.model.AdInfo
import vast.model.AdPaidInfo
import vast.model.AdShowInfo
import vast.model.PreAdConfig
import ad.model.StatEvent
import app.spconfig.PlaceLayoutMapper
import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.os.ConditionVariable
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.ads.util.AdMobPriceUtil
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.BlockActivityN
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.AppStateUtil
import com.galtenor.kxqp.util.DynamicInfoUtil
import com.galtenor.kxqp.util.LocalSplashUtil
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.TaskRunner
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.VipUtils
import common.CoroutineLauncher
import kotlinx.coroutines.Job
import prefs.SharedPrefsUtil
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 开屏广告相关逻辑
 */
object AdManagerOfSplash : AdManagerBase<AdFactory, FullScreenAdListener>() {

    private const val TAG = "AdManagerOfSplash"

    /**
     * 任务队列
     */
    private val taskQueue = TaskRunner()

    /**
     * TAG is the prefix of every log tag in this object and its listeners, usually followed by "_"
     * and the place id or config tag id.
     */
    fun getTag() = TAG

    /**
     * 是否可以显示开屏广告
     */
    @JvmStatic
    fun canShowSplash(context: Context) = canShowAd(context, 1)

    /**
     * 是否可以显示广告
     */
    private fun canShowAd(context: Context, placeId: Int): Boolean {
        //超出失败次数
        val failureLimitReached = isFailureLimitReached(context, placeId)
        // Step 13 is reported only when the failure gate passes; each later gate in this method
        // reports its step the same way, only on a pass.
        if (!failureLimitReached) {
            AdEventLogger.reportStep(context, 13, placeId)
        }
        if (failureLimitReached) {
            return false
        }

        // The layout name prefixes the per-place keys, so any place ids that map to the same
        // layout name share one last_time and one failed_count.
        val layoutName = PlaceLayoutMapper.layoutNameFor(placeId)
        val currentTime = System.currentTimeMillis()

        //到达最小间隔
        val timeIntervalOfSwitcher = AdManager.getMinIntervalSeconds(context, placeId)
        // The global last_time is written only by resetFailureCount. abs keeps a clock set
        // backwards from giving a negative gap. Example: a 30 s minimum and a last stamp 10 s ago
        // give 10000 < 30000, so tooShort is true and the method returns false.
        val duration = abs(currentTime - SharedPrefsUtil.getLong(
            context, "adSwitcherTime", "last_time", 0L
        ))
        val tooShort = duration < TimeUnit.SECONDS.toMillis(timeIntervalOfSwitcher)
        if (!tooShort) {
            AdEventLogger.reportStep(context, 14, placeId)
        }
        if (tooShort) {
            return false
        }

        //距离上次弹窗的间隔
        val loopInterval = AdManager.getLoopIntervalSeconds(context, placeId)

        //间隔为 0
        if (loopInterval == 0L) {
            // A zero loop interval switches off the per-layout interval, so only the failure gate
            // and the minimum-gap gate apply.
            return true
        }

        // This is the per-layout last show time. A missing key reads as 0, and the branch below
        // treats 0 as never shown, which is allowed.
        val oldUseTime = SharedPrefsUtil.getLong(
            context, "adSwitcherTime", layoutName + "last_time", 0L
        )

        // Any value other than -1 is used as minutes after midnight, and the check switches to
        // day-aligned windows in isOutsideInterval.
        val timeStart = AdManager.getStartMinute(context, placeId)
        logd("${getTag()}_$placeId") {
            "isSplashTime: ti:$loopInterval  prefLastTime:$oldUseTime minInterTime:$timeIntervalOfSwitcher splashStartMinute:$timeStart"
        }

        // Rolling case example: a loop of 600 s and a last show 700 s ago give 700000 > 600000, so
        // the result is true. A negative loop interval always fails that branch.
        val timeIsOk = if (oldUseTime == 0L) {
            //之前没有显示过
            true
        } else if (timeStart != -1) {
            isOutsideInterval(timeStart, loopInterval, currentTime, oldUseTime)
        } else {
            //大于间隔，则可以显示
            loopInterval > 0 && abs(currentTime - oldUseTime) > TimeUnit.SECONDS.toMillis(loopInterval)
        }
        logd("${getTag()}_$placeId") { "isSplashTime: pref:$layoutName timeIsOk:$timeIsOk" }
        return timeIsOk
    }

    /**
     * 上次使用时间是否处于当前时间段之外
     * @param minOfDay 每天开始计算的分钟
     * @param loopInterval 时间间隔 单位秒
     * @param currTime 当前时间戳
     * @param prefLastTime 上次使用时间
     */
    private fun isOutsideInterval(
        minOfDay: Int, loopInterval: Long, currTime: Long, prefLastTime: Long
    ): Boolean {
        //当天开始记录时间
        val startTimeOfDay = getStartMillisOfDay(minOfDay, currTime)
        val loopGap = TimeUnit.SECONDS.toMillis(loopInterval)
        // x is how far currTime sits into its current window, with windows of loopGap counted from
        // the day's start minute. Example: start 08:00, loop 3600 s, now 10:30 gives 9000000 %
        // 3600000 = 1800000, so the window is 10:00 to 11:00.
        val x = if (currTime > startTimeOfDay) {
            (currTime - startTimeOfDay) % loopGap
        } else {
            // Before the start minute the windows are counted backwards. Example: start 08:00, now
            // 07:20 gives 3600000 - 2400000 % 3600000 = 1200000, so the window is 07:00 to 08:00.
            loopGap - (startTimeOfDay - currTime) % loopGap
        }
        val currStartTimeOfLoop = currTime - x
        val currEndTimeOfLoop = currStartTimeOfLoop + loopGap
        // The range is inclusive at both ends. In the 10:00 to 11:00 window, a last show at 10:15
        // returns false (already shown this window), while a last show at 09:50 returns true.
        return !(prefLastTime in currStartTimeOfLoop..currEndTimeOfLoop)
    }

    /**
     * 获取当天指定分钟对应的时间戳
     */
    private fun getStartMillisOfDay(minOfDay: Int, currTime: Long): Long {
        // Uses the device default time zone. Example: minOfDay 510 gives 08:30:00.000 on the
        // calendar day that contains currTime.
        return Calendar.getInstance().apply {
            time = Date(currTime)
            set(Calendar.HOUR_OF_DAY, minOfDay / 60)
            set(Calendar.MINUTE, minOfDay % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time.time
    }

    /**
     * 是否超过最大失败次数
     */
    private fun isFailureLimitReached(context: Context, placeId: Int): Boolean {
        logd("${getTag()}_$placeId") { "checkFailedCount: placeId = $placeId" }
        //广告是否被禁用
        val disabled = AdManager.isAdDisabled(context, placeId)
        if (!disabled) {
            AdEventLogger.reportStep(context, 5, placeId)
        }
        if (disabled) {
            return true
        }
        //失败次数
        val retryCount = SharedPrefsUtil.getLong(
            context, "adSwitcherTime", PlaceLayoutMapper.layoutNameFor(placeId) + "failed_count", 0L
        )
        // The limit comes from AdManager per place. Example: a count of 3 with a max of 3 reaches
        // the limit; a max of 0 makes every check reach it, even with a count of 0.
        val safeTime = AdManager.getMaxFailedCount(context, placeId)
        logd("${getTag()}_$placeId") { "checkFailedCount: failed to:$retryCount" }

        // Reaching the limit clears the count and stamps both last_time keys. This call returns
        // true, and later calls are then held back by the minimum-gap and loop-interval gates
        // rather than by the counter.
        if (retryCount >= safeTime) {
            resetFailureCount(context, placeId)
            return true
        }
        return false
    }

    /**
     * 重置错误计数，并记录本次显示时间
     */
    private fun resetFailureCount(context: Context, placeId: Int) {
        // The last_time keys are written only here. Both a successful show (from the show
        // listeners) and a reached failure limit therefore start new intervals for canShowAd.
        var spId = placeId
        // 13 与 8 共用一个失败计数
        if (placeId == 13) {
            spId = 8
        }
        val tpName = PlaceLayoutMapper.layoutNameFor(spId)
        val currentTime = System.currentTimeMillis()
        SharedPrefsUtil.putLong(context, "adSwitcherTime", tpName + "failed_count", 0L)
        SharedPrefsUtil.putLong(context, "adSwitcherTime", tpName + "last_time", currentTime)
        SharedPrefsUtil.putLong(context, "adSwitcherTime", "last_time", currentTime)
    }

    /**
     * 记录一次展示失败
     */
    private fun recordShowFailure(context: Context, placeId: Int) {
        var spId = placeId
        // 13 与 8 共用一个失败计数
        if (placeId == 13) {
            spId = 8
        }
        val layoutName = PlaceLayoutMapper.layoutNameFor(spId)

        val key = layoutName + "failed_count"
        // A missing key reads as 0, so the first failure stores 1.
        val lastFailedCount = SharedPrefsUtil.getLong(context, "adSwitcherTime", key, 0L)
        //更新失败次数
        SharedPrefsUtil.putLong(context, "adSwitcherTime", key, lastFailedCount + 1L)
    }

    /**
     * 预加载广告缓存池
     */
    fun preloadAd(context: Context) {
        // All five conditions must hold. Here isTestGroup must be true, the opposite of
        // tryShowCachedAd, so each group only fills its own cache.
        if (AbTestHelper.isTestGroup() && NetworkHelper.isNetworkConnected() && AppStateUtil.isAvailable(context) &&
            !isAdBlocked(context) && DataStore.isAdAllowed()
        ) {
            // An already ready CachePoolUtil cache needs no preload.
            if (CachePoolUtil.isCacheReady()) {
                return
            }
            // The work is queued through taskQueue's runIfIdle, and preloadAdSdk's completion
            // callback calls release on the same taskQueue.
            taskQueue.runIfIdle {
                // The preload always uses place 14, whatever place triggered it.
                preloadAdSdk(context, 14)
            }
        }
    }

    /**
     * Checks VIP status or AdInterceptGate.isBlocked. shouldSkipSplash uses the separate per-place
     * isIntercepted check instead.
     */
    fun isAdBlocked(context: Context): Boolean {
        return VipUtils.isVip(context) ||
            AdInterceptGate.isBlocked(context)
    }

    private fun preloadAdSdk(context: Context, placeId: Int) {
        // The completion callback only logs and releases taskQueue; nothing here adds the loaded
        // config to a pool.
        CoroutineLauncher.launch {
            fetchParallel(context, PreAdConfig(placeId).setForCache(true)) { adConfig ->
                logd("${getTag()}_${adConfig.tagId()}") { "cache: fetchParallel over adCacheObject = ${adConfig.adCacheObject()}" }
                taskQueue.release()
            }
        }
    }

    /**
     * 广告缓存更新
     */
    private fun fetchCache(context: Context, placeId: Int) {
        // The cast throws ClassCastException for a non-Activity context, so callers of
        // tryShowCachedAd must pass an Activity.
        val activity = context as Activity
        val cachePool = AdFactoryRegistry.loaderFactories
        // One sequential fetch is run for each slot reported by cacheCount; a count of 0 runs no
        // fetch and just clears the requesting flag.
        val cacheCount = cachePool.cacheCount()
        logd("${getTag()}_$placeId") { "cache: cacheCount = $cacheCount" }
        (0 until cacheCount).forEach {
            // Each slot waits on its own ConditionVariable, so the fetches run one after another
            // on this background thread. block() has no timeout and returns only after the
            // callback opens it.
            val conditionVariable = ConditionVariable()
            fetchParallel(activity, PreAdConfig(placeId).setForCache(true)) { adConfig ->
                logd("${getTag()}_${adConfig.tagId()}") { "cache: fetchParallel over adCacheObject = ${adConfig.adCacheObject()}" }

                //有广告加载成功则放入缓存
                if (adConfig.isLoaded()) {
                    cachePool.add(adConfig)
                }
                conditionVariable.open()
            }
            conditionVariable.block()
        }
        //更新广告是否在加载的标记位
        cacheRequesting().set(false)
    }

    /**
     * 检查插屏广告
     */
    fun checkResumeAdEntry(activity: Activity) {
        logd("${getTag()}_8") { "checkResumeAd: adIsRequesting = ${DataStore.adRequesting().value}" }
        // The checks run inside a coroutine, and this entry always uses place 8.
        CoroutineLauncher.launch {
            checkResumeAdAsync(activity, 8)
        }
    }

    /**
     * Both public wrappers expose the private checks for a caller-chosen place, with the same side
     * effects (step and event reports).
     */
    fun isFpSplashBlocked(context: Context, placeId: Int): Boolean {
        return shouldSkipSplash(context, PreAdConfig(placeId))
    }

    fun isSplashAllowed(context: Context, placeId: Int): Boolean {
        return canShowAd(context, placeId)
    }

    private fun checkResumeAdAsync(activity: Activity, fromPlaceId: Int) {
        val config1 = PreAdConfig(fromPlaceId)

        //判断广告是否被禁用
        if (shouldSkipSplash(activity, config1)) {
            return
        }

        // When no request is flagged as in progress, the frequency checks decide between showing
        // and refilling the cache. Otherwise only the cache refill is tried.
        if (DataStore.adRequesting().get() != true) {
            // 广告的时间间隔
            AdEventLogger.reportStep(activity, 1, fromPlaceId)
            AdEventLogger.report(activity, config1.eventBuilder(AdEventType.FREQUENCY_CHECK).build())
            // canShowAd is called once and its result reused, because each call reports steps and
            // can reset the failure counter at the limit.
            val canShowSplash = canShowAd(activity, fromPlaceId)
            if (canShowSplash) {
                //检查通过
                AdEventLogger.reportStep(activity, 6, fromPlaceId)
                AdEventLogger.report(activity, config1.eventBuilder(AdEventType.FREQUENCY_SUCCESS).build())
                AdEventLogger.report(activity, config1.eventBuilder(AdEventType.CONFIG_LEGAL).build())
            }
            if (canShowSplash) {
                // showSplash runs with its default place 8 and empty callbacks, not with
                // fromPlaceId.
                showSplash(activity)
            } else {
                // When showing is not allowed now, the factory cache is refilled for a later
                // chance.
                tryShowCachedAd(activity)
            }
        } else {
            tryShowCachedAd(activity)
        }
    }

    /**
     * 检查是否跳过广告：被拦截、vip用户或不允许展示广告
     */
    fun shouldSkipSplash(context: Context, preAdConfig: PreAdConfig): Boolean {
        // The result is true, meaning skip, when the place is intercepted, the user is VIP, or
        // DataStore.isAdAllowed() is false (held in isNewVip).
        val shouldNotShowAd = AdInterceptGate.isIntercepted(context, preAdConfig.placeId())
        val isVip = VipUtils.isVip(context)
        val isNewVip = DataStore.isAdAllowed()
        val placeId = preAdConfig.placeId()
        // The steps are nested, so each later step implies the earlier checks passed. Nothing is
        // reported for places AdPlaceRules excludes or when the place is intercepted.
        if (AdPlaceRules.shouldReport(placeId) && !shouldNotShowAd) {
            AdEventLogger.reportStep(context, 3, placeId)
            if (!isVip) {
                AdEventLogger.reportStep(context, 4, placeId)
                if (isNewVip) {
                    AdEventLogger.reportStep(context, 17, placeId)
                }
            }
        }
        // SHOW_CHANCE is reported on every call with all three flags, whatever the outcome.
        AdEventLogger.report(context, preAdConfig.eventBuilder(AdEventType.SHOW_CHANCE).setChanceFlags(shouldNotShowAd, isVip, isNewVip).build())
        return shouldNotShowAd || isVip || !isNewVip
    }

    /**
     * 在后台线程更新广告缓存
     */
    fun tryShowCachedAd(context: Context, placeId: Int = 8) {
        // Despite the name, this only refills AdFactoryRegistry.loaderFactories, and only when
        // isTestGroup is false; it never shows an ad itself.
        if (!AbTestHelper.isTestGroup() && NetworkHelper.isNetworkConnected() && AppStateUtil.isAvailable(context) &&
            !isAdBlocked(context) && DataStore.isAdAllowed()
        ) {
            //正在加载广告中
            if (cacheRequesting().getAndSet(true)) {
                // getAndSet makes the flag a single-entry guard: a call made while fetchCache is
                // running returns here. fetchCache clears the flag when its loop ends.
                return
            }
            // fetchCache blocks on ConditionVariable, so it runs on a background thread rather
            // than the caller's.
            ThreadUtil.runOnBackground {
                fetchCache(context, placeId)
            }
        }
    }

    /**
     * The delayed job reports impressionTimeout through onAdShowFailed on the main thread after
     * AdManager's show timeout, unless ShowApiListener cancels it on show or on failure.
     */
    override fun showApi(activity: Activity, config: AdConfig, callback: FullScreenAdListener) {
        AdEventLogger.report(activity, config.eventBuilder(AdEventType.START_SHOW).build())
        AdEventLogger.report(activity, config.statBuilder(11).build())
        val job = CoroutineLauncher.launchDelayed(AdManager.getShowTimeout(activity)) {
            CoroutineLauncher.launchMain {
                callback.onAdShowFailed(AdError.impressionTimeout())
            }
            AdEventLogger.report(activity, config.statBuilder(27).build())
        }
        // A new TaskRunner is created for each show, so click reporting through runIfIdle is
        // scoped to this one ad.
        val taskRunner = TaskRunner()
        (config.adFactory() as AdFactory).show(activity, ShowApiListener(config, job, callback, activity, taskRunner))
    }

    /**
     * Same flow as showApi, but with ShowSdkListener, which also stores the show id and passes
     * paid revenue through AdMobPriceUtil.
     */
    override fun showSdk(activity: Activity, config: AdConfig, callback: FullScreenAdListener) {
        AdEventLogger.report(activity, config.eventBuilder(AdEventType.START_SHOW).build())
        AdEventLogger.report(activity, config.statBuilder(11).build())
        val job = CoroutineLauncher.launchDelayed(AdManager.getShowTimeout(activity)) {
            CoroutineLauncher.launchMain {
                callback.onAdShowFailed(AdError.impressionTimeout())
            }
            AdEventLogger.report(activity, config.statBuilder(27).build())
        }
        val taskRunner = TaskRunner()
        (config.adFactory() as AdFactory).show(activity, ShowSdkListener(config, job, callback, activity, taskRunner))
    }

    override fun loadApi(context: Context, config: AdConfig, callback: BaseAdListener) {
        // API loads always use AdManager.API_PLATFORM and ignore config.sdkCode().
        val adSdk = AdSdkFactories.get(AdManager.API_PLATFORM)
        logd("${getTag()}_${config.tagId()}") { "loadApi: factory = $adSdk" }
        // A missing SDK or a missing factory fails the callback at once, with no load attempted.
        if (adSdk != null) {
            val adFactory = adSdk.adFactory()
            if (adFactory != null) {
                config.runLoad {
                    adFactory.load(context, config, CacheLoadListener(config, callback))
                }
            } else {
                callback.onAdFailed(AdError.adFactoryMissing())
            }
        } else {
            callback.onAdFailed(AdError.sdkMissing())
        }
    }

    /**
     * 加载SDK广告
     */
    override fun loadSdk(context: Context, config: AdConfig, callback: BaseAdListener) {
        val adSdk = AdSdkFactories.get(config.sdkCode())
        logd("${getTag()}_${config.tagId()}") {
            "loadSdk: factory = $adSdk"
        }
        if (adSdk != null) {
            val adFactory = adSdk.adFactory()
            if (adFactory != null) {
                AdEventLogger.report(context, config.statBuilder(25).build())
                // The start time is taken before SDK init so that stat 26 can carry it through
                // setCheckStartTime.
                val checkSdkTimeStart = System.currentTimeMillis()
                val isFreeAd = adSdk.isFreeAd()
                config.tracker().track(
                    context, CacheCheckStage.SDK_CHECK_INIT
                ) {
                    config.eventBuilder(it).setFreeAd(isFreeAd).build()
                }
                // The load starts only inside the init callback, so nothing loads until
                // AdSdkFactories.init calls back.
                AdSdkFactories.init(context, adSdk) {
                    val builder = config.statBuilder(26)
                    AdEventLogger.report(
                        context,
                        (if (isFreeAd) builder.setInitTime(0L) else builder.setCheckStartTime(checkSdkTimeStart)).build()
                    )
                    config.tracker().track(context, CacheCheckStage.SDK_INIT_DONE) {
                        config.eventBuilder(it).setFreeAd(isFreeAd).build()
                    }
                    config.runLoad {
                        adFactory.load(context, config, SdkLoadListener(config, callback))
                    }
                }
            } else {
                callback.onAdFailed(AdError.adFactoryMissing())
            }
        } else {
            callback.onAdFailed(AdError.sdkMissing())
        }
    }

    /**
     * 开屏页面, 外部调用时启动
     */
    fun fetchSplashForSelfOpen(
        context: Context, onStart: () -> Unit = {}, onNext: () -> Unit = {}, onCancel: () -> Unit = {}
    ) {
        CoroutineLauncher.launch {
            // The selfOpenStarted flag is set before any check and is not cleared anywhere here.
            DataStore.selfOpenStarted().set(true)
            val placeId = 1
            logd("${getTag()}_$placeId") { "fetchSplashForSelfOpen: " }

            // splashRefresh is read and cleared in one step, so a pending refresh applies to this
            // one request only.
            val preAdConfig = PreAdConfig(placeId).setForCache(false)
                .setRefresh(DataStore.splashRefresh().getAndSet(false))

            AdEventLogger.reportStep(context, 1, placeId)

            //判断广告是否被禁用
            if (shouldSkipSplash(context, preAdConfig)) {
                // A skip calls onCancel without opening a page; onStart is only called later, from
                // showSplashOnNew.
                onCancel()
                return@launch
            }

            AdEventLogger.report(context, preAdConfig.eventBuilder(AdEventType.FREQUENCY_CHECK).build())
            //判断广告时间间隔是否已经到达
            if (canShowSplash(context)) {
                AdEventLogger.reportStep(context, 6, placeId)
                AdEventLogger.report(context, preAdConfig.eventBuilder(AdEventType.FREQUENCY_SUCCESS).build())
                AdEventLogger.report(context, preAdConfig.eventBuilder(AdEventType.CONFIG_LEGAL).build())
                fetchSplashInNewActivity(context, preAdConfig, onStart, onNext, onCancel)
            } else {
                onCancel()
            }
        }
    }

    /**
     * 在新页面中获取开屏广告
     */
    private fun fetchSplashInNewActivity(
        context: Context,
        preAdConfig: PreAdConfig, onStart: () -> Unit = {},
        onNext: () -> Unit = {}, onCancel: () -> Unit = {}
    ) {
        val placeId = preAdConfig.placeId()
        logd("${getTag()}_$placeId") { "fetchSplashInNewActivity: " }
        // The activity is started on the main thread because this is reached from a coroutine.
        CoroutineLauncher.launchMain {
            // Page setup runs in BlockActivityN's callback, which receives the new
            // ComponentActivity.
            BlockActivityN.start(context) { activity ->
                setupSplashPage(
                    preAdConfig,
                    onStart, placeId, onNext, onCancel, activity
                )
            }
        }
    }

    /**
     * 初始化开屏页面并加载广告
     */
    private fun setupSplashPage(
        preAdConfig: PreAdConfig, onStart: () -> Unit, placeId: Int,
        onNext: () -> Unit, onCancel: () -> Unit, activity: ComponentActivity
    ) {
        // The splash layout fills the whole page, and the empty click listener consumes taps so
        // they do not reach anything behind it.
        val view = ResourceUtils.inflateLayout(activity, R.layout.layout_splash_page)
        activity.setContentView(view)
        // 消费页面点击
        view.setOnClickListener { }
        // This enabled callback does nothing, so back presses are swallowed and the page closes
        // only through the two callbacks below.
        activity.onBackPressedDispatcher.addCallback(activity, SelfOpenBackCallback(placeId))
        // Both outcomes finish the page before the caller's callback runs.
        showSplashOnNew(activity, preAdConfig, onStart, {
            activity.finish()
            onNext()
        }, {
            activity.finish()
            onCancel()
        })
    }

    private fun showSplashOnNew(
        activity: Activity,
        preAdConfig: PreAdConfig,
        onStart: () -> Unit, onNext: () -> Unit, onCancel: () -> Unit
    ) {
        val placeId = preAdConfig.placeId()
        // When ads are not allowed the flow counts as next rather than cancel, and onStart is
        // skipped.
        if (!DataStore.isAdAllowed()) {
            onNextAndFinish(onNext, activity)
            return
        }

        onStart()

        // adRequesting stays true until onNextAndFinish, onCancelAndFinish or showLocalSplash
        // posts false. checkResumeAdAsync only refills the cache while it is true.
        DataStore.adRequesting().post(true)
        // Set again because showSplashOnEntry builds its config without setForCache.
        preAdConfig.setForCache(false)

        // Stat 18 is not reported here for places 8 and 13.
        if (!listOf(8, 13).contains(placeId)) {
            AdEventLogger.report(activity, preAdConfig.statBuilder(18).build())
        }

        AdEventLogger.report(activity, preAdConfig.eventBuilder(AdEventType.START_REQUEST).build())
        preAdConfig.startRequest()

        // Sources are tried in this order: pool with fromPlace 1, live fetch, pool again with
        // fromPlace 3, then the local splash. Outside the test group both pool lookups return
        // null.
        val cacheConfig = loadFromCachePool(activity, preAdConfig, 1)
        if (cacheConfig != null) {
            showSplashWithFallback(activity, onNext, placeId, onCancel, cacheConfig)
        } else {
            fetchParallel(activity, preAdConfig) { config ->
                logd("${getTag()}_${config.tagId()}") { "fetchSplashAd: fetchParallel over adCacheObject = ${config.adCacheObject()}" }
                if (config.loadResult().isSuccess()) {
                    showSplashWithFallback(activity, onNext, placeId, onCancel, config)
                } else {
                    val poolConfig = loadFromCachePool(activity, preAdConfig, 3)
                    if (poolConfig != null) {
                        showSplashWithFallback(activity, onNext, placeId, onCancel, poolConfig)
                    } else {
                        // Reached only when both the live fetch and the second pool lookup come up
                        // empty.
                        showLocalSplash(activity, placeId, onNext, onCancel)
                    }
                }
            }
        }
    }

    /**
     * 显示开屏广告
     *
     * @param onNext 广告加载结束
     */
    fun showSplashOnEntry(
        activity: Activity,
        placeId: Int,
        onNext: () -> Unit,
    ) {
        val preAdConfig = PreAdConfig(placeId).setRefresh(DataStore.splashRefresh().getAndSet(false))
        // onNext is passed as both the next and the cancel callback, so the caller continues the
        // same way whether or not an ad showed.
        showSplashOnNew(activity, preAdConfig, {}, onNext, onNext)
    }

    private fun showSplashWithDefaults(
        activity: Activity,
        preAdConfig: PreAdConfig, onNext: () -> Unit, onCancel: () -> Unit
    ) {
        // No onStart is passed, so the default empty lambda is used.
        fetchSplashInNewActivity(activity, preAdConfig, onNext = onNext, onCancel = onCancel)
    }

    /**
     * 展示广告，展示失败时显示本地开屏
     */
    private fun showSplashWithFallback(
        activity: Activity,
        onNext: () -> Unit, placeId: Int, onCancel: () -> Unit,
        adConfig: AdConfig
    ) {
        // A failed show falls back to the local splash, so the caller still gets onNext or
        // onCancel through it.
        showCachedAd(activity, adConfig, {
            onNextAndFinish(onNext, activity)
        }, {
            showLocalSplash(activity, placeId, onNext, onCancel)
        })
    }

    private fun loadFromCachePool(
        context: Context,
        preAdConfig: PreAdConfig,
        fromPlace: Int
    ): AdConfig? {
        // Outside the test group the pool is never consulted and never preloaded from here.
        if (!AbTestHelper.isTestGroup()) {
            return null
        }

        val cacheConfig: AdConfig? =
            CachePoolUtil.fetchCache1(context, preAdConfig, fromPlace)
        logd("${getTag()}_${preAdConfig.placeId()}") { "loadFromCachePool: adCache = $cacheConfig" }
        // A miss triggers preloadAd so that a later request can hit the pool.
        if (cacheConfig == null) {
            //拉取开屏广告缓存
            preloadAd(context)
        }
        return cacheConfig
    }

    fun showCachedAd(activity: Activity, adConfig: AdConfig, onNext: () -> Unit, onCancel: () -> Unit) {
        val placeId = adConfig.placeId()
        logd("${getTag()}_$placeId") {
            "showAd: "
        }
        // Arguments go in as onCancel, then onNext, matching ShowAdListener's constructor order;
        // dismissal maps to onNext and show failure to onCancel.
        show(activity, adConfig, ShowAdListener(placeId, onCancel, onNext))
    }

    private fun showLocalSplash(
        callbackActivity: Activity, placeId: Int, onNext: () -> Unit, onCancel: () -> Unit
    ) {
        // The requesting flag is cleared before the local splash shows, because this ends the ad
        // request.
        DataStore.adRequesting().post(false)
        LocalSplashUtil.showSplash(callbackActivity, placeId, {
            onNextAndFinish(onNext, callbackActivity)
        }) {
            onCancelAndFinish(onCancel, callbackActivity)
        }
    }

    /**
     * 显示开屏广告, 入口函数
     *
     * @param onNext 广告展示结束
     * @param onCancel 广告展示失败
     */
    fun showSplash(
        activity: Activity, placeId: Int = 8,
        onNext: () -> Unit = {},
        onCancel: () -> Unit = {}
    ) {
        logd(getTag()) {
            "loadCache: "
        }

        val preAdConfig = PreAdConfig(placeId)
        // Stat 18 is reported for placeId before the branch, so both the test-group path and the
        // cache path include it.
        AdEventLogger.report(activity, StatEvent.Builder(placeId).setStatId(18)
            .setPlaceId(placeId)
            .build())

        if (AbTestHelper.isTestGroup()) {
            // The test group always opens the splash page under show place 13 and skips the
            // factory cache.
            showSplashWithDefaults(activity, preAdConfig.setShowPlaceId(13), onNext, onCancel)
            return
        }

        // Takes a config from loaderFactories, the pool that fetchCache fills.
        val cacheConfig = AdFactoryRegistry.loaderFactories.poll()
        logd("${getTag()}_$placeId") { "loadCache: adCache = $cacheConfig" }

        // 检查本地广告缓存
        AdEventLogger.report(activity, preAdConfig.eventBuilder(AdEventType.START_REQUEST).build())
        preAdConfig.startRequest()
        AdEventLogger.report(activity, preAdConfig.eventBuilder(CacheCheckStage.CHECK_CACHE).setPosition(0).build())

        if (cacheConfig != null) {
            // 直接从缓存中获取广告
            cacheConfig.setShowPlaceId(placeId).setPosition(0)
            AdEventLogger.report(activity, cacheConfig.cacheEventBuilder(CacheCheckStage.CHECK_CACHE_LEGAL).build())
            preAdConfig.reportAdEvent(activity, AdEventType.AD_LOADED, cacheConfig)
            preAdConfig.reportBuiltEvent(activity, AdEventType.BIDDING_SUCCESS) {
                cacheConfig.cacheEventBuilder(it).setRevenue(cacheConfig.price()).build()
            }
            showCachedAd(activity, cacheConfig, {
                onNext()
                // Both outcomes end with tryShowCachedAd, so the pool starts refilling after a
                // cached ad is used.
                tryShowCachedAd(activity)
            }, {
                onCancel()
                tryShowCachedAd(activity)
            })
        } else {
            showSplashWithDefaults(activity, preAdConfig.setShowPlaceId(13), onNext, onCancel)
            // The refill starts right away, while the new page is still loading its own ad.
            tryShowCachedAd(activity)
        }
    }

    private fun onNextAndFinish(onNext: () -> Unit, activity: Activity) {
        // Clears adRequesting, runs onNext, then calls preloadAd, which only does work in the test
        // group.
        DataStore.adRequesting().post(false)
        onNext()
        //拉取开屏广告缓存
        preloadAd(activity)
    }

    /**
     * Same order as onNextAndFinish, but for the cancel outcome.
     */
    private fun onCancelAndFinish(onCancel: () -> Unit, activity: Activity) {
        DataStore.adRequesting().post(false)
        onCancel()
        preloadAd(activity)
    }

    private fun recordClickEvents(activity: Activity, adConfig: AdConfig) {
        // Called from a listener's runIfIdle, so each report goes through that show's TaskRunner.
        AdEventLogger.report(activity, adConfig.eventBuilder(AdEventType.CLICK).build())
        AdEventLogger.report(activity, adConfig.statBuilder(24).build())
    }

    /**
     * Only dismissal and show failure are handled here; any other callback keeps the
     * FullScreenAdListener default.
     */
    private class ShowAdListener(
        private val placeId: Int,
        private val onCancel: () -> Unit,
        private val onNext: () -> Unit,
    ) : FullScreenAdListener {

        override fun onAdDismissed() {
            logd("${getTag()}_$placeId") { "showAd: onAdDismissed: " }
            onNext()
        }

        override fun onAdShowFailed(adError: AdError) {
            logd("${getTag()}_$placeId") { "showAd: onAdShowError: adError = $adError" }
            onCancel()
        }
    }

    /**
     * Enabled from construction (true), so it takes back presses as soon as it is added.
     */
    private class SelfOpenBackCallback(private val placeId: Int) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            logd("${getTag()}_$placeId") { "selfOpen handleOnBackPressed: " }
            // 禁止返回
        }
    }

    /**
     * Wraps the caller's listener to cancel the timeout job, report show and paid events, and keep
     * the failure counter.
     */
    private class ShowSdkListener(
        private val config: AdConfig,
        private val job: Job,
        private val listener: FullScreenAdListener,
        private val activity: Activity,
        private val taskRunner: TaskRunner
    ) : FullScreenAdListener {

        override fun onAdShown(adShowInfo: AdShowInfo) {
            logd("${getTag()}_${config.tagId()}") { "showSdk: onAdShow: adShowInfo = $adShowInfo" }
            // An empty show id keeps the config's existing id.
            val id = adShowInfo.showId()
            if (id.isNotEmpty()) {
                config.setShowId(id)
            }
            //取消展示超时任务
            job.cancel()

            listener.onAdShown(adShowInfo)
            // resetFailureCount also stamps both last_time keys, so a success starts the
            // minimum-gap and loop intervals checked by canShowAd.
            AdEventLogger.report(activity, config.eventBuilder(AdEventType.SHOW_SUCCESS).build())
            AdEventLogger.report(activity, config.statBuilder(12).build())

            //展示成功后重置失败计数
            resetFailureCount(activity, config.placeId())
        }

        override fun onAdShowFailed(adError: AdError) {
            logd("${getTag()}_${config.tagId()}") { "showSdk: onAdShowError: adError = $adError" }
            job.cancel()
            listener.onAdShowFailed(adError)
            AdEventLogger.report(activity, config.statBuilder(28).build())
            // Each failure adds 1 to the counter that isFailureLimitReached compares with
            // getMaxFailedCount; place 13 is counted under place 8's key.
            recordShowFailure(activity, config.placeId())
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
            AdEventLogger.report(activity, config.eventBuilder(AdEventType.AD_CLOSE).build())
        }

        override fun onAdClick() {
            listener.onAdClick()
            // Clicks are recorded through this show's own TaskRunner rather than directly.
            taskRunner.runIfIdle {
                recordClickEvents(activity, config)
            }
        }

        override fun onAdPaid(adPaidInfo: AdPaidInfo) {
            logd("${getTag()}_${config.tagId()}") { "showSdk: onAdPaid: adPaidInfo = $adPaidInfo" }
            listener.onAdPaid(adPaidInfo)
            // The value returned by logPrice replaces the revenue on adPaidInfo, so every report
            // below and AdMobPriceUtil.onAdPaid see that value. The caller's listener received
            // adPaidInfo before this change.
            val money = AdMobPriceUtil.logPrice(adPaidInfo.revenue())
            adPaidInfo.setRevenue(money)
            AdEventLogger.report(
                activity,
                config.eventBuilder(AdEventType.AD_PAID).setRevenue(adPaidInfo.revenue()).build()
            )
            val statEvent = config.statBuilder(19).setRevenue(adPaidInfo.revenue()).build()
            AdEventLogger.report(activity, statEvent)
            // 广告收益日志
            Analytics.track("da_ad_paid") {
                statEvent.toMap(activity)
            }
            AdMobPriceUtil.onAdPaid(config, adPaidInfo)
        }
    }

    /**
     * Forwards each load callback unchanged to the caller's listener, adding logs tagged loadApi.
     */
    private class CacheLoadListener(
        private val config: AdConfig,
        private val listener: BaseAdListener
    ) : BaseAdListener {

        override fun onAdLoadStart() {
            listener.onAdLoadStart()
        }

        override fun onAdShowed(adInfo: AdInfo) {
            logd("${getTag()}_${config.tagId()}") { "loadApi: onAdLoaded: adInfo = $adInfo" }
            listener.onAdShowed(adInfo)
        }

        override fun onAdFailed(adError: AdError) {
            logd("${getTag()}_${config.tagId()}") { "loadApi: onAdFailedToLoad: adError = $adError" }
            listener.onAdFailed(adError)
        }
    }

    /**
     * Forwards each load callback unchanged to the caller's listener, adding logs tagged loadSdk.
     */
    private class SdkLoadListener(
        private val config: AdConfig,
        private val listener: BaseAdListener
    ) : BaseAdListener {

        override fun onAdLoadStart() {
            listener.onAdLoadStart()
        }

        override fun onAdShowed(adInfo: AdInfo) {
            logd("${getTag()}_${config.tagId()}") { "loadSdk: onAdLoaded: adInfo = $adInfo" }
            listener.onAdShowed(adInfo)
        }

        override fun onAdFailed(adError: AdError) {
            logd("${getTag()}_${config.tagId()}") { "loadSdk: onAdFailedToLoad: adError = $adError" }
            listener.onAdFailed(adError)
        }
    }

    /**
     * Same role as ShowSdkListener, except that no show id is copied and paid revenue is reported
     * as received, with no AdMobPriceUtil call.
     */
    private class ShowApiListener(
        private val config: AdConfig,
        private val job: Job,
        private val listener: FullScreenAdListener,
        private val activity: Activity,
        private val taskRunner: TaskRunner
    ) : FullScreenAdListener {

        override fun onAdShown(adShowInfo: AdShowInfo) {
            logd("${getTag()}_${config.tagId()}") { "showApi: onAdShow: adShowInfo = $adShowInfo" }
            //取消展示超时任务
            job.cancel()

            listener.onAdShown(adShowInfo)
            AdEventLogger.report(activity,
                config.eventBuilder(AdEventType.SHOW_SUCCESS)
                    .build())
            AdEventLogger.report(activity, config.statBuilder(12).build())

            //展示成功后重置失败计数
            resetFailureCount(activity, config.placeId())
        }

        override fun onAdShowFailed(adError: AdError) {
            logd("${getTag()}_${config.tagId()}") { "showApi: onAdShowError: adError = $adError" }
            job.cancel()
            listener.onAdShowFailed(adError)
            AdEventLogger.report(activity, config.statBuilder(28).build())
            recordShowFailure(activity, config.placeId())
        }

        override fun onAdPaid(adPaidInfo: AdPaidInfo) {
            logd("${getTag()}_${config.tagId()}") { "showApi: onAdPaid: adPaidInfo = $adPaidInfo" }
            listener.onAdPaid(adPaidInfo)
            // The revenue is reported exactly as the ad callback delivered it.
            AdEventLogger.report(
                activity,
                config.eventBuilder(AdEventType.AD_PAID).setRevenue(adPaidInfo.revenue()).build()
            )
            val statEvent = config.statBuilder(19).setRevenue(adPaidInfo.revenue()).build()
            AdEventLogger.report(activity, statEvent)
            // 广告收益日志
            Analytics.track("da_ad_paid") {
                statEvent.toMap(activity)
            }
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
            AdEventLogger.report(activity, config.eventBuilder(AdEventType.AD_CLOSE).build())
        }

        override fun onAdClick() {
            listener.onAdClick()

            // As in ShowSdkListener, the click is recorded through the per-show TaskRunner.
            taskRunner.runIfIdle {
                recordClickEvents(activity, config)
            }
        }
    }
}
