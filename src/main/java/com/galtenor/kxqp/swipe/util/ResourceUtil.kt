package com.galtenor.kxqp.swipe.util

import android.content.Context
import android.graphics.Typeface

/** Resources looked up by name; an unknown name gives id 0. */
object ResourceUtil {
    private fun id(context: Context, name: String, type: String) =
        context.resources.getIdentifier(name, type, context.packageName)

    @JvmStatic fun getId(context: Context, name: String) = id(context, name, "id")
    @JvmStatic fun getLayoutId(context: Context, name: String) = id(context, name, "layout")
    @JvmStatic fun getDrawableId(context: Context, name: String) = id(context, name, "drawable")
    @JvmStatic fun getStringId(context: Context, name: String) = id(context, name, "string")

    @JvmStatic
    fun getString(context: Context, name: String): String = context.getString(getStringId(context, name))

    /** In pixels. */
    @JvmStatic
    fun getDimension(context: Context, name: String) = context.resources.getDimensionPixelSize(id(context, name, "dimen"))

    /** Headline weight (W7). */
    @JvmStatic
    fun getPrimaryTypeface(context: Context): Typeface = Typeface.DEFAULT_BOLD

    /** Body weight (W5). */
    @JvmStatic
    fun getSecondaryTypeface(context: Context): Typeface = Typeface.DEFAULT
}
