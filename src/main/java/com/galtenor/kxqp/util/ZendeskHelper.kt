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
    /** The activity whose form opens once its current work is done; its asks until then open that one form. */
    private var opening: Activity? = null

    @JvmStatic
    fun openRequestWhenReady(activity: Activity) {
        if (activity.isFinishing || opening === activity) return
        opening = activity
        Handler(Looper.getMainLooper()).post {
            opening = null
            activity.startActivity(Intent(activity, FeedbackActivity::class.java))
        }
    }
}
