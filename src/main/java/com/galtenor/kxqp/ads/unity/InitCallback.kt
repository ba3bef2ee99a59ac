/*
 * Bridges LevelPlay initialization results to two plain callbacks, logging the error or
 * configuration before calling the matching one.
 */
package com.galtenor.kxqp.ads.unity

import com.galtenor.kxqp.util.LogUtil
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener

/**
 * Takes onFail before onSuccess, the reverse of the order UnityFactory.init receives them in.
 */
class InitCallback(private val onFail: () -> Unit, private val onSuccess: () -> Unit) : LevelPlayInitListener {
    override fun onInitFailed(e: LevelPlayInitError) {
        LogUtil.log("UnityFactory", "onInitFailed: error = ${e}")
        onFail()
    }

    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
        LogUtil.log("UnityFactory", "onInitSuccess: configuration = ${configuration}")
        onSuccess()
    }
}
