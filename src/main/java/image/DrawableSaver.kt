package image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.analytics.GameShortcutManager
import java.io.File

/** Writes a drawable (an app icon) to a PNG file. */
object DrawableSaver {
    @JvmStatic
    fun saveToFile(drawable: Drawable?, file: File) {
        drawable ?: return
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        ).also { bm ->
            drawable.setBounds(0, 0, bm.width, bm.height)
            drawable.draw(Canvas(bm))
        }
        GameShortcutManager.saveBitmapToFile(bitmap, file.path)
    }
}
