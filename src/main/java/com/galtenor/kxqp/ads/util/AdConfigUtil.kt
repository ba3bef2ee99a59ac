package com.galtenor.kxqp.ads.util

import ad.reward.AdInterceptGate
import android.app.Application
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.AppStateUtil
import com.galtenor.kxqp.util.VipUtils

/** Whether this app shows ads at all (consent given, privacy agreed), and whether this user is spared them (VIP, review mode). */
object AdConfigUtil {
    fun isAdEnabled(application: Application) = DataStore.isAdAllowed() && AppStateUtil.isAvailable(application)
    fun isAdBlocked(application: Application) = VipUtils.isVip(application) || AdInterceptGate.isBlocked(application)
}
