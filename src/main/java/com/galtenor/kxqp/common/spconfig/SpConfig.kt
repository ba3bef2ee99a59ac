package com.galtenor.kxqp.common.spconfig

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.LoginResponse
import prefs.SharedPrefsUtil

/**
 * The user's login, VIP and purchase values, kept in the "user_info" preferences under the keys
 * SpUserInfo writes. VIP comes only from what is saved here: the saveVip flag or a Google VIP type.
 */
object SpConfig {
    private const val FILE = "user_info"
    private val VIP_KEYS = listOf(
        "vip", "google_vip_type", "vip_type", "vip_status", "expire_time", "pay_status",
        "order_id", "purchase_token", "subscription_token"
    )

    private fun <T : Any> get(context: Context, key: String, default: T) = SharedPrefsUtil.get(context, FILE, key, default)

    private fun <T : Any> put(context: Context, key: String, value: T) = SharedPrefsUtil.put(context, FILE, key, value)

    /** True until the app has been launched a second time. */
    fun isFirstLaunch(context: Context) = DataStore.launchCount.value <= 1

    fun saveGmailAccount(context: Context, gmail: String?, displayName: String?) {
        put(context, "gmail", gmail.orEmpty())
        put(context, "display_name", displayName.orEmpty())
    }

    fun savePurchaseToken(context: Context, purchaseToken: String?) = put(context, "purchase_token", purchaseToken.orEmpty())

    fun getUserToken(context: Context) = get(context, "user_token", "")

    fun getVipExpireTime(context: Context) = get(context, "expire_time", 0L)

    fun getGmailAddress(context: Context) = get(context, "gmail", "")

    fun getPayStatus(context: Context) = get(context, "pay_status", 0)

    fun getOrderId(context: Context) = get(context, "order_id", "")

    fun getPurchaseToken(context: Context) = get(context, "purchase_token", "")

    fun getVipStatus(context: Context) = get(context, "vip_status", 0)

    fun isVip(context: Context) = get(context, "vip", false) || isGoogleVip(context)

    fun isGoogleVip(context: Context) = get(context, "google_vip_type", 0) != 0

    /** A current subscription's token was saved by the last purchase query. */
    fun isAutoRenew(context: Context) = isSubscribed(context)

    fun isSubscribed(context: Context) = get(context, "subscription_token", "").isNotEmpty()

    fun clearVipInfo(context: Context) = VIP_KEYS.forEach { SharedPrefsUtil.remove(context, FILE, it) }

    /** A token is valid to post until it is saved as the posted purchase token. */
    fun isTokenValid(context: Context, purchaseToken: String?) =
        !purchaseToken.isNullOrEmpty() && purchaseToken != getPurchaseToken(context)

    fun saveGoogleVipType(context: Context, googleVipType: Int) = put(context, "google_vip_type", googleVipType)

    fun saveVip(context: Context, vip: Boolean) = put(context, "vip", vip)

    fun saveStatus(context: Context, status: Int) = put(context, "pay_status", status)

    fun saveOrderId(context: Context, orderId: String) = put(context, "order_id", orderId)

    fun saveSubscriptionToken(context: Context, purchaseToken: String?) =
        put(context, "subscription_token", purchaseToken.orEmpty())

    fun saveLoginResponse(context: Context, response: LoginResponse) {
        put(context, "expire_time", response.exTime)
        put(context, "vip_type", response.vipType)
        put(context, "vip_status", response.status)
        put(context, "zm_login_status", true)
    }
}
