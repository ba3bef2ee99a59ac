package com.galtenor.kxqp.util

import analytics.Analytics
import android.app.Activity
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.galtenor.kxqp.datastore.DataStore
import com.brabezo.home.grid.MainActivity
import event.EventBuilder
import ad.reward.ActivityTracker

object LifecycleUtil {

    fun registerLifecycleCallbacks(application: Application) {
        ActivityTracker.registerLifecycleCallbacks(application)

        application.registerActivityLifecycleCallbacks(ActivityCallbacks())

        // ON_START fires when the first activity of the process starts and ON_STOP after the last
        // one stops, so these track the whole app rather than a single screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            override fun onStart(owner: LifecycleOwner) {
                DataStore.appForegroundState().value = true
                // MainActivity 仍存活视为热启动，进程已启动过视为 exist
                val isMainActivityAlive = DataStore.mainActivityAlive().getBooleanSync()
                // Both flags are read before processStarted is set below, so this start is still
                // judged by the state left by earlier starts.
                val existProcess = DataStore.processStarted().getBooleanSync()
                // The same launch type goes out twice: through Analytics on its tracker and as
                // event 146000 below, with matching parameter names.
                Analytics.tracker.execute { reportLaunch(isMainActivityAlive, existProcess) }

                EventBuilder.getInstance().newEvent()
                    .setEventId(146000)
                    .setParams(
                        JsonBuilder.newInitializedBuilder()
                            .putString("client_launch_type",if (isMainActivityAlive) "hot" else "cold")
                            .putString(
                                "process_type",
                                if (existProcess) "exist" else "create"
                            )
                            .toJsonString()
                    )
                    .report(application)

                // Must stay after both reports; setting it first would make this start report
                // "exist".
                DataStore.processStarted().putBoolean(true)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            override fun onStop(owner: LifecycleOwner) {
                DataStore.appForegroundState().value = false
            }

            private fun reportLaunch(hot: Boolean, exist: Boolean) =
                Analytics.tracker.logEvent("da_app_launch") { launchParams(hot, exist) }

            private fun launchParams(hot: Boolean, exist: Boolean) = mapOf(
                "client_launch_type" to if (hot) "hot" else "cold",
                "process_type" to if (exist) "exist" else "create"
            )

        })
    }

    private class ActivityCallbacks : android.app.Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            log2 { "onActivityResumed: activity = $activity" }
            // Exact class match, so subclasses of MainActivity never change the flag.
            if (activity.javaClass == MainActivity::class.java) {
                DataStore.mainActivityAlive().putBoolean(true)
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            log2 { "onActivityDestroyed: activity = $activity" }
            // Cleared only on destroy, so a MainActivity that is merely in the background still
            // counts as alive and the next start reports "hot".
            if (activity.javaClass == MainActivity::class.java) {
                DataStore.mainActivityAlive().putBoolean(false)
            }
        }
    }
}
