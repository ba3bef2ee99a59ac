/*
 * Shows app-open ads when the app process comes back to the foreground. Activity lifecycle
 * callbacks track the latest started or resumed activity, and a process lifecycle observer
 * triggers the show. getInstance builds one shared instance and registers both listeners only when
 * ads are enabled and not blocked; later calls retry registration until it succeeds. Showing first
 * takes an ad from the app-open cache: on a hit it shows that ad, records show times and refills
 * the cache after dismissal. On a miss it initializes the type-9 factory and then loads and shows
 * directly, or continues at once when no factory supplies an app-open ad.
 */
package com.galtenor.kxqp.ads.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.galtenor.kxqp.ads.base.AppOpenAd
import com.galtenor.kxqp.ads.base.BaseAd
import com.galtenor.kxqp.ads.base.BaseAppOpen
import com.galtenor.kxqp.ads.callback.AdCallback
import com.galtenor.kxqp.ads.listener.AppOpenAdListener
import com.galtenor.kxqp.ads.model.AdRequest
import com.galtenor.kxqp.ads.position.AdPositions
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.ProcessNameUtil as ProcessUtil
import com.galtenor.kxqp.util.ThreadUtil
import com.brabezo.u4t.app.MainApplication
import com.brabezo.u4t.callback.ContinueCallback
import kotlin.jvm.JvmStatic

class AdManagerOfAppOpen private constructor(application: Application) :
        Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Set on both start and resume, and cleared only when the destroyed activity is this same
     * instance, so destroying an older activity does not drop a newer reference.
     */
    private var currentActivity: Activity? = null

    /**
     * Matched against the exact runtime class of the current activity in showAd, so subclasses of
     * a listed class are not blocked.
     */
    private var bannedActivities: List<Class<Activity>> = ArrayList()

    init {
        LogUtil.d("AdManagerOfAppOpen", "AdManagerOfAppOpen: process =" + ProcessUtil.getProcessName())
        registerLifecycle(application)
    }

    private fun registerLifecycle(application: Application) {
        // When this check fails nothing is registered and isInitialized stays false, which makes
        // the next getInstance call try again.
        if (AdConfigUtil.isAdEnabled(application) && !AdConfigUtil.isAdBlocked(application)) {
            application.registerActivityLifecycleCallbacks(this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            isInitialized = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtil.d("AdManagerOfAppOpen", "onActivityResumed: activity = $activity")
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    private fun showAdIfAvailable(activity: Activity, position: Int, callback: ContinueCallback) {
        LogUtil.d("AdManagerOfAppOpen", "showAdIfAvailable: activity = $activity")
        val cacheManager = CacheManagerFactory.getAppOpenCacheManager()
        // A null result means the cache is empty, which sends the flow through the factory branch
        // to load and show a fresh ad.
        val app = cacheManager.getCachedAd() as AppOpenAd?
        when (app) {
            null -> {
                val factory = InitFactory.getFactoryByType(9)
                val appOpen = factory?.getAppOpen()
                if (appOpen != null) {
                    InitFactory.initInThread(activity, factory!!) {
                        showAdInBackground(appOpen, activity, position, callback)
                    }
                } else {
                    // Without an app-open source the caller's continuation runs immediately, so
                    // the flow is never left waiting on an ad that cannot load.
                    callback.onContinue()
                }
            }
            else -> {
                app.show(activity, object : AdCallback {

                    override fun onAdShowed() {
                        val curTime = System.currentTimeMillis()
                        val globalKey = "last_time"
                        // The same timestamp goes under two keys: the position-specific prefix
                        // plus "last_time", and the bare "last_time" shared by all positions.
                        val key = AdPositions.getKeyPrefix(position) + globalKey
                        AdPreferences.getPreferences().edit().putLong(key, curTime)
                                .putLong(globalKey, curTime)
                                .apply()
                    }

                    override fun onAdDismissed() {
                        // Reusing onAdShowed rewrites both timestamps with the dismissal time, so
                        // the stored value reflects when the ad left the screen.
                        onAdShowed()
                        preloadAppOpenAd(activity, position)
                    }

                    override fun onAdFinish() {
                        callback.onContinue()
                    }
                })
            }
        }
    }

    /**
     * The supplier is invoked here only to check that an app-open source exists; fillAppOpenCache
     * invokes it again for each ad it loads.
     */
    fun preloadAppOpenAd(context: Context, position: Int) {
        val factory = InitFactory.getFactoryByType(9)
        val supplier: () -> BaseAppOpen? = { factory?.getAppOpen() }
        val result = supplier.invoke()
        if (result != null) {
            InitFactory.initInThread(context, factory!!) {
                preloadInBackground(supplier, context, position)
            }
        }
    }

    /**
     * Fired by ProcessLifecycleOwner when the whole app enters the foreground, not on every
     * activity start; it always uses position 1 and a no-op continuation.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun showAd() {
        LogUtil.d("AdManagerOfAppOpen", "showAd")
        val activity = currentActivity ?: return
        if (bannedActivities.contains(activity.javaClass)) {
            return
        }
        showAdIfAvailable(activity, 1) { doNothing() }
    }

    fun showAdWithCallback(context: Context, position: Int, callback: ContinueCallback) {
        LogUtil.d("AdManagerOfAppOpen", "showAd callback = $callback")
        // The context must be an Activity, or the cast throws ClassCastException.
        showAdIfAvailable(context as Activity, position, callback)
    }

    fun setBannedActivityList(bannedActivityList: List<Class<Activity>>) {
        bannedActivities = bannedActivityList
    }

    fun reset() {

    }

    companion object {

        private lateinit var manager: AdManagerOfAppOpen

        /**
         * Separate from the lateinit check on manager: the instance can exist while its lifecycle
         * listeners are still unregistered.
         */
        private var isInitialized = false

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): AdManagerOfAppOpen {
            LogUtil.d("AdManagerOfAppOpen", "getInstance: 2 application = $application")
            // Only the first call uses its application to construct the instance; later calls use
            // their application only to retry registration.
            if (!::manager.isInitialized) {
                manager = AdManagerOfAppOpen(application)
            } else if (!isInitialized) {
                manager.registerLifecycle(application)
            }
            return manager
        }

        @JvmStatic
        @Synchronized
        fun getInstanceOrDefault(): AdManagerOfAppOpen {
            return getInstance(MainApplication.getApplication())
        }

        private fun doNothing() {

        }

        private fun showAdInBackground(
            appOpen: BaseAppOpen,
            activity: Activity,
            position: Int,
            callback: ContinueCallback
        ) {
            ThreadUtil.post {
                loadAndShowAd(appOpen, activity, position, callback)
            }
        }

        private fun loadAndShowAd(
            appOpen: BaseAppOpen,
            activity: Activity,
            position: Int,
            callback: ContinueCallback
        ) {
            // The continuation is handed to the listener rather than called here, so it runs only
            // when the listener invokes it.
            appOpen.load(
                activity, AdRequest.Builder().setPosition(position).build(),
                AppOpenAdListener(position) { callback.onContinue() }
            )
        }

        private fun preloadInBackground(
            supplier: () -> BaseAppOpen?,
            context: Context,
            position: Int
        ) {
            ThreadUtil.post {
                fillAppOpenCache(supplier, context, position)
            }
        }

        // Loads app open ads until the cache is full.
        private fun fillAppOpenCache(supplier: () -> BaseAppOpen?, context: Context, position: Int) {
            val platManager = CacheManagerFactory.getAppOpenCacheManager()
            // Emptying the cache first means each preload replaces every cached ad rather than
            // adding to the old ones.
            platManager.clean()
            while (!platManager.isFull()) {
                // The !! throws if the supplier stops returning an app-open source between the
                // check in preloadAppOpenAd and this loop.
                val appOpen = supplier.invoke()!!
                val ad = appOpen.load(context, AdRequest.Builder().setPosition(position).build()) as BaseAd
                platManager.add(ad)
            }
        }
    }
}
