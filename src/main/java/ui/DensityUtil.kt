package ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** dp/sp to pixels, in both argument orders the callers use. */
object DensityUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context) = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dp2px(context: Context, dp: Float) = dpToPx(context, dp)

    @JvmStatic
    fun dp2px(dp: Int, context: Context) = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun sp2px(sp: Int, context: Context): Int = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics) + 0.5f).toInt()

    @JvmStatic
    fun getDrawable(@DrawableRes id: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, id)

    /** The id of the string resource [name], 0 if there is none. */
    @JvmStatic
    fun getStringId(context: Context, name: String) = context.resources.getIdentifier(name, "string", context.packageName)
}
