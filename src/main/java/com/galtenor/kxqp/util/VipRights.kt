package com.galtenor.kxqp.util

import android.content.Context
import prefs.SharedPrefsUtil

/** The VIP rights the server granted locally (rewards), as a bit mask: VIP 1, no ads 2, multi-open 4, secret zone 8, special 16. */
object VipRights {
    fun hasVip(status: Int) = status and 1 != 0

    fun hasNoAd(status: Int) = status and 2 != 0

    fun hasMultiOpen(status: Int) = status and 4 != 0

    fun hasSecretZone(status: Int) = status and 8 != 0

    fun hasSpecialRight(status: Int) = status and 16 != 0

    fun getLocalVipStatus(context: Context) = SharedPrefsUtil.getInt(context, "user_info", "local_vip_status", 0)

    fun setLocalVipStatus(context: Context, status: Int) = SharedPrefsUtil.putInt(context, "user_info", "local_vip_status", status)
}
