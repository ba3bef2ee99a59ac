package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue

/** Screen sizes, resource ids by name and icon files. */
open class AppIconLoader {
    companion object {
        @JvmStatic
        fun dp2px(context: Context, dp: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

        @JvmStatic
        fun getStatusBarHeight(activity: Activity): Int {
            val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
        }

        @JvmStatic
        fun getStringId(context: Context, name: String): Int =
            context.resources.getIdentifier(name, "string", context.packageName)

        /** A custom icon saved at [path], or null when the file can't be read. */
        @JvmStatic
        fun loadCustomIcon(context: Context, path: String): Drawable? =
            BitmapFactory.decodeFile(path)?.let { BitmapDrawable(context.resources, it) }
    }
}
