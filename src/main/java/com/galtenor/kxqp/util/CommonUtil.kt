package com.galtenor.kxqp.util

/** The current process: its name, and whether it is the app's main one (no ":suffix"). */
object CommonUtil {
    @JvmStatic
    fun getProcessName(): String = ProcessNameUtil.getProcessName().orEmpty()

    @JvmStatic
    fun isMainProcess(): Boolean = getProcessName().let { it.isNotEmpty() && ':' !in it }
}
