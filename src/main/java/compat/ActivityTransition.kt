package compat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.AnimRes

/** Activity transitions and receiver registration in the form each Android version takes. */
object ActivityTransition {

    /** Runs the given enter/exit animations for the activity change that was just started or finished. */
    @JvmStatic
    fun overridePendingTransition(activity: Activity, enterAnim: Int, @AnimRes exitAnim: Int) {
        if (Build.VERSION.SDK_INT >= 34) {
            val type = if (activity.isFinishing) Activity.OVERRIDE_TRANSITION_CLOSE else Activity.OVERRIDE_TRANSITION_OPEN
            activity.overrideActivityTransition(type, enterAnim, exitAnim)
        } else {
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(enterAnim, exitAnim)
        }
    }

    @JvmStatic
    fun applyTransition(activity: Activity, enterAnim: Int, @AnimRes exitAnim: Int) =
        overridePendingTransition(activity, enterAnim, exitAnim)

    /** Registers a receiver for this app's own broadcasts; other apps cannot reach it. */
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiverCompat(receiver, filter)
    }
}
