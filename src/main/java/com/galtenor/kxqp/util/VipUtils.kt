package com.galtenor.kxqp.util

import android.content.Context
import android.content.Intent
import app.spconfig.SpConfigRepository

/** The VIP gate: a Play subscription or VIP the server confirmed (SpConfig), or the VIP right of a reward. */
object VipUtils {
    @JvmStatic
    fun isVip(context: Context) = SpConfigRepository.isVip(context) || VipRights.hasVip(VipRights.getLocalVipStatus(context))

    /** The private space: VIP, or the secret-zone right. */
    @JvmStatic
    fun isPrivacyAvailable(context: Context) = isVip(context) || VipRights.hasSecretZone(VipRights.getLocalVipStatus(context))

    /** The VIP type the server gave this user at login (0: none), as SpUserInfo saved it. */
    @JvmStatic
    fun getVipType(context: Context): Int = prefs.SharedPrefsUtil.getInt(context, "user_info", "vip_type", 0)

    /** Tells the app's screens that the VIP state changed. */
    fun refreshVip(context: Context) =
        context.sendBroadcast(Intent(context.packageName + ".action.update.vip").setPackage(context.packageName))

    fun logVipState(context: Context, tag: String, message: String) =
        LogUtil.d(tag, "$message vip=${isVip(context)} google=${SpConfigRepository.isGoogleVip(context)} local=${VipRights.getLocalVipStatus(context)}")

    /** The private-space switch, kept in the "private_zone" prefs. */
    @JvmStatic
    fun setPrivateSwitch(context: Context, on: Boolean) = prefs.SharedPrefsUtil.putBoolean(context, "private_zone", "switch", on)
}
