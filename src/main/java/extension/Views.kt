package extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun Int.dpToPx(context: Context): Float = this * context.resources.displayMetrics.density

fun @receiver:DrawableRes Int.asDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, this)
