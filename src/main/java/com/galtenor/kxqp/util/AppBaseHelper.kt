package com.galtenor.kxqp.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Process
import java.io.File
import java.util.UUID

/**
 * The app's base for working with clones: its own start-up state ([initialize]), the clone space
 * being ready ([prepare]), the device's unique id and where clone icons are kept.
 */
open class AppBaseHelper {
    companion object {
        @Volatile
        private var initialized = false

        @Volatile
        private var ready = false

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        /** Creates the folders the clones' data and icons live in. */
        @JvmStatic
        fun initialize(context: Context) {
            File(getIconDir(context)).mkdirs()
            initialized = true
        }

        @JvmStatic
        fun isReady(): Boolean = ready

        /** Makes the clone space ready in this process (initialising first when needed). */
        @JvmStatic
        fun prepare(context: Context) {
            if (!initialized) initialize(context)
            ready = true
        }

        @JvmStatic
        fun setUp(context: Context) = prepare(context)

        /** 64-bit clones can run only in a 64-bit process. */
        @JvmStatic
        fun isSupported(): Boolean = Process.is64Bit()

        private fun uqidPrefs(context: Context) = context.getSharedPreferences("uqid", Context.MODE_PRIVATE)

        /** A random id made once per install; [getUqidCreated] is when it was made. */
        @JvmStatic
        @Synchronized
        fun getUqid(context: Context): String {
            val sp = uqidPrefs(context)
            return sp.getString("uqid", null) ?: UUID.randomUUID().toString().also {
                sp.edit().putString("uqid", it).putLong("uqid_created", System.currentTimeMillis()).apply()
            }
        }

        @JvmStatic
        fun getUqidCreated(context: Context): Long {
            getUqid(context)
            return uqidPrefs(context).getLong("uqid_created", 0L)
        }

        /** The icon folder, ending in "/". */
        @JvmStatic
        fun getIconDir(context: Context): String = context.filesDir.absolutePath + "/icons/"

        @JvmStatic
        fun getIconPath(context: Context, pkg: String): String = getIconDir(context) + pkg + ".png"

        @JvmStatic
        fun getIconCachePath(context: Context, pkg: String): String = context.cacheDir.absolutePath + "/icons/" + pkg + ".png"

        @JvmStatic
        fun getDefaultIconPath(context: Context): String = getIconDir(context) + "default.png"

        @JvmStatic
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
