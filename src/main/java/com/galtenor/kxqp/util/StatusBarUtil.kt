package com.galtenor.kxqp.util

import android.app.Activity
import android.view.WindowManager
import androidx.annotation.ColorInt

/** Colours the status bar behind a screen. */
object StatusBarUtil {
    @JvmStatic
    fun setColor(activity: Activity, @ColorInt color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = color
    }
}
