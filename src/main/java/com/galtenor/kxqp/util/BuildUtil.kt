package com.galtenor.kxqp.util

import android.os.Build

object BuildUtil {
    @JvmStatic fun isAndroidQOrAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
