/*
 * Handles edge-to-edge layout for apps that both target and run on SDK 35 or later. Activities
 * call PaddingHelper after setting their content. When both conditions hold, an insets listener on
 * android.R.id.content pads the container top and bottom by the system bar sizes. When they don't,
 * only setStatusBarColor acts, and it tints the status bar instead, so needsPadding is the single
 * switch between the two paths.
 */
package com.galtenor.kxqp.ui.base

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.SdkVersionChecks
import com.galtenor.kxqp.util.StatusBarUtil

/**
 * 给SDK35以上的activity加上padding的边距
 */
open class BasePaddingActivity : ComponentActivity() {

    override fun setContentView(@LayoutRes layoutRes: Int) {
        super.setContentView(layoutRes)
        PaddingHelper.applyPaddingIfNeeded(activity = this)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        PaddingHelper.applyPaddingIfNeeded(activity = this)
    }

    companion object PaddingHelper {
        fun applyPaddingIfNeeded(activity: Activity) {
            if (needsPadding(activity)) {
                applyPaddingListener(activity)
            }
        }

        fun needsPadding(context: Context): Boolean {
            // Both conditions must hold. Targeting 35 on an older device, or running 35 with a
            // lower target, counts as no padding, and the status bar colour is used instead.
            return context.applicationInfo.targetSdkVersion >= 35 && SdkVersionChecks.isAtLeastSdk35()
        }

        private fun applyPaddingListener(activity: Activity) {
            val mainPlaceholderContainer = activity.findViewById<ViewGroup>(android.R.id.content)
            mainPlaceholderContainer?.apply {
                // The listener reruns on each insets dispatch, so the padding follows bar size
                // changes. If the content view is missing, nothing is attached.
                ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                    applySystemBarPadding(view, insets)
                }
            }
        }

        private fun applySystemBarPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left and right are forced to 0, so only the top and bottom bars are padded. The
            // insets are returned unchanged, so child views still receive them.
            view.updatePadding(
                left = 0,
                top = systemBars.top,
                right = 0,
                bottom = systemBars.bottom
            )
            return insets
        }

        fun setStatusBarColor(activity: Activity,
                              @ColorInt colorInt: Int = ResourceUtils.getColorValue(activity, R.color.add_title_bg)){
            if (!needsPadding(activity)) {
                StatusBarUtil.setColor(activity, colorInt)
            }
        }
    }
}
