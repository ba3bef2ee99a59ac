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
    /** An image from a local path or an http(s) url, fetched off the main thread. */
    fun load(context: Context, url: String?, placeholder: Int, imageView: ImageView) {
        if (placeholder != 0) imageView.setImageResource(placeholder)
        if (url.isNullOrEmpty()) return
        imageView.tag = url
        Thread {
            val bitmap = try {
                if (url.startsWith("http")) {
                    okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute()
                        .use { r -> r.body?.bytes()?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) } }
                } else {
                    android.graphics.BitmapFactory.decodeFile(url)
                }
            } catch (e: Exception) {
                null
            }
            // A view reused for another url meanwhile keeps its new image.
            if (bitmap != null) imageView.post { if (imageView.tag == url) imageView.setImageBitmap(bitmap) }
        }.start()
    }

    /** A gif shows its first frame. */
    fun loadGif(context: Context, url: String?, placeholder: Int, imageView: ImageView) = load(context, url, placeholder, imageView)
}
