package com.galtenor.kxqp.util

import android.content.Context

/** Base start-up of a process (init) and the home screen's wait for the clone space (setup). */
object AppInitializer {
    @JvmStatic
    fun init(context: Context) {
        VmLoader.checkToLoadVm(context)
        AppBaseHelper.initialize(context)
    }

    @JvmStatic
    fun setup(context: Context) {
        AppBaseHelper.prepare(context)
    }
}
