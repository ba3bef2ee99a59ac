package com.galtenor.kxqp.util

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import ui.DensityUtil

object DisplayUtil {
    /** Columns of the home app grid. */
    private const val COLUMN_COUNT = 4

    @JvmStatic
    fun getColor(context: Context, @ColorRes id: Int) = ContextCompat.getColor(context, id)

    @JvmStatic
    fun inflate(context: Context, @LayoutRes layout: Int): View = context.inflate(layout)

    @JvmStatic
    fun parseColor(color: String) = Color.parseColor(color)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** Same as dimen.DisplayUtil.dp. */
    @JvmStatic
    fun dp(dp: Int, context: Context) = DensityUtil.dpToPx(dp, context)

    @JvmStatic
    fun columnCount() = COLUMN_COUNT
}
