package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Intent
import com.brabezo.home.grid.FeedbackActivity

/**
 * Opens a support request. The support-chat SDK is not in this build, so the request is the app's
 * own feedback form.
 */
object ZendeskHelper {
    @JvmStatic
    fun openRequestWhenReady(activity: Activity) {
        if (activity.isFinishing) return
        activity.startActivity(Intent(activity, FeedbackActivity::class.java))
    }
}
