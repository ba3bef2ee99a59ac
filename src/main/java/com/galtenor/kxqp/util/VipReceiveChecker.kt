package com.galtenor.kxqp.util

import android.content.Context

/** After a reward claim: whether the VIP it should have granted is really on. */
object VipReceiveChecker {
    fun isVipReceived(context: Context) = VipUtils.isVip(context)
}
