package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.nat.DetectionThread
import com.galtenor.kxqp.nat.NativeHelper

/**
 * The environment checks of the start (main process, after config). The native bootstrap loads its
 * library and starts DetectionThread; agreed privacy is marked for it, as its scans wait for that.
 * Without the library the bootstrap throws, and DetectionThread is started here, on the Java side.
 */
object StartupChecks {
    private const val TAG = "StartupChecks"

    @JvmStatic
    fun runChecks() {
        val context = DataStore.getContext()
        val bootstrap = runCatching { NativeHelper.onAttachBaseContext(context) }
        if (DataStore.privacyAgreed.value) NativeHelper.ensurePrivacyFlag()
        bootstrap.onFailure {
            LogUtil.e(TAG, "runChecks: native part unavailable: $it")
            DetectionThread(context).start()
        }
    }
}
