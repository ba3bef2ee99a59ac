/*
 * Singleton factory that starts the LevelPlay SDK and hands out splash ads. init builds a request
 * from UnityConfig's app key and the UserIdUtil user id, with interstitial as the only legacy
 * format, and reports the outcome through an InitCallback. getSplashAd returns a fresh
 * UnitySplashAd on each call and does not check whether init succeeded.
 */
package com.galtenor.kxqp.ads.unity

import android.content.Context
import com.galtenor.kxqp.ads.base.BaseFactory
import com.galtenor.kxqp.ads.base.SplashAd
import com.galtenor.kxqp.ads.util.UnityConfig
import com.galtenor.kxqp.util.LogUtil
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayInitRequest
import com.galtenor.kxqp.util.UserIdUtil

class UnityFactory private constructor(): BaseFactory() {

    companion object {
        private val TAG = "UnityFactory"
        /**
         * Created on first access; the private constructor means this is the only instance.
         */
        val instance by lazy { UnityFactory() }
    }

    override fun init(
        context: Context,
        onSuccess: () -> Unit,
        onFail: () -> Unit
    ) {
        val unityAppKey = UnityConfig.appKey()
        LogUtil.log(TAG, "init: unityAppKey = ${unityAppKey}")
        val initRequest = LevelPlayInitRequest.Builder(unityAppKey).withLegacyAdFormats(listOf(LevelPlay.AdFormat.INTERSTITIAL))
            .withUserId(UserIdUtil.getUserId(context)).build()
        LevelPlay.init(context, initRequest, InitCallback(onFail, onSuccess))
    }

    override fun getSplashAd(): SplashAd {
        return UnitySplashAd()
    }
}
