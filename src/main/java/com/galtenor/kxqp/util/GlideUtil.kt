package com.galtenor.kxqp.util

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.network.ApiClient
import common.CoroutineLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a picture from the network into an ImageView, showing [placeholder] (0 for none) meanwhile. */
object GlideUtil {
    fun loadImage(context: Context, url: String?, placeholder: Int, imageView: ImageView) {
        if (placeholder != 0) imageView.setImageResource(placeholder)
        if (url.isNullOrEmpty()) return
        CoroutineLauncher.launch {
            val bitmap = runCatching { ApiClient.primaryService.downloadUrl(url).bytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
            if (bitmap != null) withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
        }
    }
}
