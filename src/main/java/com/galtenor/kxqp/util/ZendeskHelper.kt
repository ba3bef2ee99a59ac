package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brabezo.home.grid.FeedbackActivity

/**
 * Opens a support request. The support-chat SDK is not in this build, so the request is the app's
 * own feedback form.
 */
object ZendeskHelper {
    /** Opens the form once the activity's current work is done. */
    @JvmStatic
    fun openRequestWhenReady(activity: Activity) {
        if (activity.isFinishing) return
        Handler(Looper.getMainLooper()).post {
            activity.startActivity(Intent(activity, FeedbackActivity::class.java))
        }
    }
}
