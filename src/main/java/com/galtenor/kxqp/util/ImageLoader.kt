package com.galtenor.kxqp.util

import android.content.Context
import android.view.View
import android.widget.ImageView

/** Puts a drawable of the app into an ImageView ([placeholder] while it loads; 0 for none). */
object ImageLoader {
    fun load(context: Context, resId: Int, placeholder: Int, imageView: ImageView) {
        if (placeholder != 0) imageView.setImageResource(placeholder)
        imageView.setImageDrawable(ResourceUtils.getDrawableById(context, resId))
    }

    /** Puts the image file at [path] into [imageView]; [placeholder] when it can't be read. */
    fun loadIcon(context: Context, path: String?, placeholder: Int, imageView: ImageView) {
        val bitmap = path?.takeIf { it.isNotEmpty() }?.let { android.graphics.BitmapFactory.decodeFile(it) }
        if (bitmap != null) imageView.setImageBitmap(bitmap) else if (placeholder != 0) imageView.setImageResource(placeholder)
    }

    /** Shows a drawable of the app on [view]: an ImageView's image, any other view's background (id 0: none). */
    @JvmStatic
    fun setDrawable(resId: Int, view: View?, context: Context) {
        val drawable = if (resId != 0) ResourceUtils.getDrawableById(context, resId) else null
        if (view is ImageView) view.setImageDrawable(drawable) else view?.background = drawable
    }
}
