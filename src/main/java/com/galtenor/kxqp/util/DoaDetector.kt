package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.nat.InstalledAppScanner

/** One pass of the installed-app scan: true when a listed cheat or automation tool is installed. */
object DoaDetector {
    fun isDoa(context: Context): Boolean = InstalledAppScanner(context).detect()
}
