/*
 * Reacts to system broadcasts for the Home key, recent apps and gesture navigation. onReceive
 * filters on the action and the reason extra and sends each match to handleHomeOrRecent. That
 * method stores an isHome preference and logs a home_back event with the top activity name, but
 * only while DataStore.homeFlag is set.
 */
package com.brabezo.home.grid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galtenor.kxqp.datastore.DataStore
import ad.reward.ActivityTracker
import analytics.Analytics

class HomeKeyReceiver : BroadcastReceiver() {

    private val homeOrRecentLog: String
        get() = "handlerHomeOrRecent: "

    /**
     * If the activity info or its name is missing, top_activity becomes the string "null", because
     * toString is called on the nullable value.
     */
    private fun homeBackParams(currentActivityInfo: ActivityTracker.ActivityInfo2?): Map<String, Any> {
        return mapOf(
                "type" to "有效",
                "top_activity" to currentActivityInfo?.activityName.toString()
        )
    }

    private fun handleHomeOrRecent(context: Context) {
        val preferences = context.getSharedPreferences("permissionSp", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("isHome", false)) {
            preferences.edit().putBoolean("isHome", true).apply()
        }
        // getAndSet(false) reads and clears the flag in one step, so repeated broadcasts log only
        // one home_back until homeFlag is set to true again.
        if (DataStore.homeFlag.getAndSet(false)) {
            val logMessage = { homeOrRecentLog }
            val currentActivityInfo = ActivityTracker.getCurrentActivityInfo()
            Analytics.logEvent("home_back") { homeBackParams(currentActivityInfo) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        StringBuilder().append("onReceive: action = ").append(action)
        
        if (intent.action == "android.intent.action.CLOSE_SYSTEM_DIALOGS") {
            val reason = intent.getStringExtra("reason")
            StringBuilder().append("onReceive: reason = ").append(reason)
            
            // A null reason is ignored; homekey, recentapps and fs_gesture trigger handling, and
            // any other reason does nothing.
            if (reason != null) {
                if (reason != "homekey") {
                    if (reason == "recentapps" || reason == "fs_gesture") {
                        handleHomeOrRecent(context)
                    }
                } else {
                    handleHomeOrRecent(context)
                }
            }
        }
        else if (intent.action == "com.android.systemui.recents.action.SHOW_GESTURE_VIEW") {
            handleHomeOrRecent(context)
        }
    }

    companion object
}
