package app.spconfig

import android.content.Context
import com.galtenor.kxqp.common.spconfig.SpConfig
import com.galtenor.kxqp.model.LoginResponse

/**
 * SP 配置访问层。
 *
 * 封装 [com.galtenor.kxqp.common.spconfig.SpConfig]。
 * 每次调用通过 runCatching 包装，出错时返回默认值或忽略异常。
 */
object SpConfigRepository {

    /** 检查是否为首次启动 */
    @JvmStatic
    fun isFirstLaunch(context: Context): Boolean =
        runCatching { SpConfig.isFirstLaunch(context) }.getOrDefault(false)

    /** 保存 Gmail 账号信息 */
    @JvmStatic
    fun saveGmailAccount(context: Context, gmail: String?, displayName: String?) {
        // Any exception from SpConfig is caught and discarded, so a failed save looks the same as
        // a successful one. Getters here likewise fall back to false, 0 or "" on error, so a
        // stored zero or empty value cannot be told apart from a failed read.
        runCatching { SpConfig.saveGmailAccount(context, gmail, displayName) }
    }

    /** 保存购买令牌 */
    fun savePurchaseToken(context: Context, purchaseToken: String?) {
        // A null token is forwarded unchanged. A write that throws is dropped like every other
        // setter here.
        runCatching { SpConfig.savePurchaseToken(context, purchaseToken) }
    }

    /**
     * 获取用户令牌字符串。
     *
     * @return 令牌字符串，出错时返回空字符串
     */
    fun getUserToken(context: Context): String =
        runCatching { SpConfig.getUserToken(context) }.getOrElse { "" }

    /**
     * 获取 VIP 到期时间戳。
     *
     * @return 到期时间，出错时返回 0L
     */
    fun getVipExpireTime(context: Context): Long =
        runCatching { SpConfig.getVipExpireTime(context) }.getOrElse { 0L }

    /**
     * 获取 Gmail 地址。
     *
     * @return Gmail 地址，出错时返回空字符串
     */
    fun getGmailAddress(context: Context): String =
        runCatching { SpConfig.getGmailAddress(context) }.getOrElse { "" }

    /**
     * 获取支付状态。
     *
     * @return 支付状态，出错时返回 0
     */
    fun getPayStatus(context: Context): Int =
        runCatching { SpConfig.getPayStatus(context) }.getOrElse { 0 }

    /**
     * 获取订单号。
     *
     * @return 订单号，出错时返回空字符串
     */
    fun getOrderId(context: Context): String =
        runCatching { SpConfig.getOrderId(context) }.getOrElse { "" }

    /**
     * 获取购买令牌。
     *
     * @return 购买令牌，出错时返回空字符串
     */
    fun getPurchaseToken(context: Context): String =
        runCatching { SpConfig.getPurchaseToken(context) }.getOrElse { "" }

    /**
     * 获取 VIP 状态码。
     *
     * @return VIP 状态码，出错时返回 0
     */
    fun getVipStatus(context: Context): Int =
        runCatching { SpConfig.getVipStatus(context) }.getOrElse { 0 }

    /** 是否为 VIP 用户 */
    fun isVip(context: Context): Boolean =
        runCatching { SpConfig.isVip(context) }.getOrElse { false }

    /** 是否为 Google Play VIP 会员 */
    fun isGoogleVip(context: Context): Boolean =
        runCatching { SpConfig.isGoogleVip(context) }.getOrElse { false }

    /** 是否自动续订 */
    fun isAutoRenew(context: Context): Boolean =
        runCatching { SpConfig.isAutoRenew(context) }.getOrElse { false }

    /** 是否已订阅 */
    fun isSubscribed(context: Context): Boolean =
        runCatching { SpConfig.isSubscribed(context) }.getOrElse { false }

    /**
     * 清除 VIP 信息。
     */
    fun clearVipInfo(context: Context) {
        // If clearing throws, nothing reports it, so later reads such as isVip may still see the
        // earlier VIP values.
        runCatching { SpConfig.clearVipInfo(context) }
    }

    /**
     * 检查订阅令牌是否有效。
     *
     * @param purchaseToken 订阅令牌
     * @return true 表示令牌有效
     */
    fun isTokenValid(context: Context, purchaseToken: String?): Boolean =
        runCatching { SpConfig.isTokenValid(context, purchaseToken) }.getOrElse { false }

    /**
     * 保存 Google VIP 类型。
     *
     * @param googleVipType VIP 类型值
     */
    fun saveGoogleVipType(context: Context, googleVipType: Int) {
        runCatching { SpConfig.saveGoogleVipType(context, googleVipType) }
    }

    /**
     * 保存 VIP 状态标记。
     */
    fun saveVip(context: Context, vip: Boolean) {
        // A failed write is silent, so reading the flag back afterwards does not prove this call
        // stored it.
        runCatching { SpConfig.saveVip(context, vip) }
    }

    /**
     * 保存订阅状态。
     *
     * @param status 状态码
     */
    fun saveStatus(context: Context, status: Int) {
        runCatching { SpConfig.saveStatus(context, status) }
    }

    /**
     * 保存订单号。
     */
    fun saveOrderId(context: Context, orderId: String) {
        runCatching { SpConfig.saveOrderId(context, orderId) }
    }

    /**
     * 保存订阅令牌信息。
     *
     * @param purchaseToken 令牌字符串
     */
    fun saveSubscriptionToken(context: Context, purchaseToken: String?) {
        // The nullable token is passed through as is, and any failure is swallowed.
        runCatching { SpConfig.saveSubscriptionToken(context, purchaseToken) }
    }

    /**
     * 保存后端登录响应数据。
     *
     * @param response 登录响应数据对象
     */
    fun saveLoginResponse(context: Context, response: LoginResponse) {
        // The whole response goes to SpConfig in one call. If storing throws, callers carry on
        // with no error raised.
        runCatching { SpConfig.saveLoginResponse(context, response) }
    }

}
