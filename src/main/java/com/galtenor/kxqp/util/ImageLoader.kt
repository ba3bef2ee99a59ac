package com.galtenor.kxqp.util

import android.content.Context
import android.widget.ImageView

/** Puts a drawable of the app into an ImageView ([placeholder] while it loads; 0 for none). */
object ImageLoader {
    fun load(context: Context, resId: Int, placeholder: Int, imageView: ImageView) {
        if (placeholder != 0) imageView.setImageResource(placeholder)
        imageView.setImageDrawable(ResourceUtils.getDrawableById(context, resId))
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
