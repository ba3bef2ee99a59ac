package com.galtenor.kxqp.util

import android.content.Context
import java.io.File

/** Files kept per zone (user id). */
object ZoneUtil {
    /** Deletes the data of a zone that holds no clones any more: its plugin folder. */
    @JvmStatic
    fun clearZoneData(context: Context, uid: Int) {
        if (uid <= 0) return
        File(DialogUtil.getDataDirPath(context) + "/gameplugins/" + uid).deleteRecursively()
    }
}
