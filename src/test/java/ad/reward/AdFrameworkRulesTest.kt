package ad.reward

import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.platforms.setOnline
import android.app.Activity
import android.app.Application
import android.widget.FrameLayout
import ad.AdLoader
import androidx.startup.InitializationProvider
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.model.AdConfigResponse
import com.galtenor.kxqp.ads.base.AppOpenAd
import com.galtenor.kxqp.ads.callback.AdCallback
import com.galtenor.kxqp.ads.util.AdManagerOfAppOpen
import com.galtenor.kxqp.ads.util.CacheManagerFactory
import com.galtenor.kxqp.ads.util.InitFactory
import com.galtenor.kxqp.datastore.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import prefs.SharedPrefsUtil
import vast.model.AdConfig
import vast.model.AdError
import vast.model.AdInfo
import vast.model.PreAdConfig
import java.util.concurrent.TimeUnit

/** The ad framework's rules: show intervals, the failed-show limit, and the cache pools. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdFrameworkRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now get() = System.currentTimeMillis()

    @Before
    fun setUp() {
        DataStore.init(app)
        listOf("adSwitcher", "adSwitcherTime").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        while (AdFactoryRegistry.loaderFactories.poll() != null) Unit
        while (AdFactoryRegistry.sdkFactories.poll() != null) Unit
    }

    private fun setting(key: String, value: Long) = SharedPrefsUtil.putLong(app, "adSwitcher", InitFactory.getPref(key, 1), value)
    private fun shown(key: String, time: Long) = SharedPrefsUtil.putLong(app, "adSwitcherTime", key, time)
    private fun loaded(placeId: Int, price: Double) = AdConfig(PreAdConfig(placeId), 9, 0).apply {
        showPrice = price
        runLoad { loaded(AdInfo(Any(), null)) }
    }

    @Test
    fun minimumAndLoopIntervalsHoldTheSplashBack() {
        assertTrue(AdManagerOfSplash.canShowSplash(app))

        setting("min_interval", 60)
        shown("last_time", now)
        assertFalse(AdManagerOfSplash.canShowSplash(app))
        shown("last_time", now - TimeUnit.SECONDS.toMillis(61))
        assertTrue(AdManagerOfSplash.canShowSplash(app))

        setting("loop_interval", 3600)
        shown("sl_1last_time", now - TimeUnit.MINUTES.toMillis(2))
        assertFalse(AdManagerOfSplash.canShowSplash(app))
        shown("sl_1last_time", now - TimeUnit.SECONDS.toMillis(3601))
        assertTrue(AdManagerOfSplash.canShowSplash(app))
    }

    @Test
    fun failedShowsReachingTheLimitSkipOnceThenStartAnew() {
        setting("max_failed_count", 2)
        shown("sl_1failed_count", 1)
        assertTrue(AdManagerOfSplash.canShowSplash(app))

        shown("sl_1failed_count", 2)
        assertFalse(AdManagerOfSplash.canShowSplash(app))
        assertEquals(0L, SharedPrefsUtil.getLong(app, "adSwitcherTime", "sl_1failed_count", -1))
        assertTrue(now - SharedPrefsUtil.getLong(app, "adSwitcherTime", "last_time", 0) < 1000)
        assertTrue(AdManagerOfSplash.canShowSplash(app))
    }

    @Test
    fun anAppOpenShowStampsTheTimesTheSplashReads() {
        setting("min_interval", 60)
        CacheManagerFactory.getAppOpenCacheManager().add(object : AppOpenAd() {
            override fun show(activity: Activity, callback: AdCallback) {
                callback.onAdShowed()
                callback.onAdDismissed()
                callback.onAdFinish()
            }
        })
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        var continued = false
        AdManagerOfAppOpen.getInstance(app).showAdWithCallback(home, 1) { continued = true }

        assertTrue(continued)
        assertTrue(SharedPrefsUtil.getLong(app, "adSwitcherTime", "sl_1last_time", 0) > 0)
        assertFalse(AdManagerOfSplash.canShowSplash(app))
    }

    @Test
    fun comingToTheForegroundAsksAdMobForAnAppOpenAd() {
        DataStore.privacyAgreed.value = true
        Robolectric.setupContentProvider(InitializationProvider::class.java) // ProcessLifecycleOwner, as at the app's start
        AdManagerOfAppOpen.getInstance(app)
        val home = Robolectric.buildActivity(Activity::class.java).setup()
        val asked = { ShadowLog.getLogsForTag("AdMobAppOpen_1").any { it.msg.endsWith("message=No fill.}") } }
        waitFor(asked)
        assertTrue(asked())
        home.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the process back in the background for the tests after
    }

    @Test
    fun cachePoolsKeepLoadedAdsUpToTheirLimitAndHandOutTheBest() {
        val pool = AdFactoryRegistry.loaderFactories
        val cheap = loaded(1, 1.0)
        val dear = loaded(14, 5.0)
        assertFalse(pool.add(AdConfig(PreAdConfig(1), 9, 0).failed(AdError.notLoaded())))
        assertTrue(pool.add(cheap))
        assertFalse(pool.add(cheap))
        assertTrue(pool.add(dear))
        assertFalse(pool.add(loaded(1, 9.0)))
        assertEquals(0, pool.cacheCount())

        // a request at place 1 takes the ad loaded for it first, then any other
        assertSame(cheap, CachePoolUtil.fetchCache1(app, PreAdConfig(1), 1))
        assertSame(dear, CachePoolUtil.fetchCache1(app, PreAdConfig(1), 1))
        assertNull(CachePoolUtil.fetchCache1(app, PreAdConfig(1), 1))

        val rewards = AdFactoryRegistry.sdkFactories
        assertEquals(3, rewards.cacheCount())
        assertEquals(listOf(true, true, true, false), List(4) { rewards.add(loaded(12, 1.0)) })
    }

    @Test
    fun aBannerIsRequestedForThePlaceItIsLoadedFor() {
        app.setOnline(true)
        AdManager.applyPlatforms(app, listOf(AdConfigResponse(11, listOf(9))))
        val dialogHost = Robolectric.buildActivity(Activity::class.java).setup().get()
        // the launch dialog's bottom banner is place 11
        AdLoader.loadAd(dialogHost, 11, FrameLayout(dialogHost))
        val requests = { ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("ad_start_request") } }
        waitFor { requests().isNotEmpty() }
        assertTrue(requests().isNotEmpty())
        assertTrue(requests().all { it.startsWith("ad_start_request {place_id=11,") })
        val asked = { ShadowLog.getLogsForTag("AdMobNative_0").any { it.msg.startsWith("onAdFailedToLoad: placeId = 11,") } }
        waitFor(asked)
        assertTrue(asked())
    }
}
