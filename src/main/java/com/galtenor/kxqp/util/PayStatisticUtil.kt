/*
 * Reports purchase-flow analytics events and caches the product id of a completed purchase.
 * onPaySuccess is the entry point after a purchase succeeds. It logs pay_success, then
 * trackPaySuccess logs new_pay_success only for a product id missing from the product store, and
 * logs da_pay_success every time. Finally saveInfo caches the id on a coroutine. Each other track
 * method logs one named event, with params from a private builder that reads the current refer.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.content.Context
import app.billing.sku.ProductCatalog
import app.billing.sku.ProductInfo
import com.android.billingclient.api.Purchase
import common.CoroutineLauncher
import common.PurchaseIdentifier
import common.ValueUtils
import app.prefs.VipStatusFlow
import refer.ReferUtil
import billing.ProductRepository

object PayStatisticUtil {

    /**
     * Maps the catalog tier of details.skuId to a period label. Tiers 5 to 7 get the free_ form of
     * tiers 1 to 3, and tier 4 or any unlisted tier gives an empty string.
     */
    fun getSubscriptionPeriod(details: ProductInfo): String {
        return when (ProductCatalog.tierOf(details.skuId)) {
            1 -> "monthly"
            2 -> "quarterly"
            3 -> "yearly"
            5 -> "free_monthly"
            6 -> "free_quarterly"
            7 -> "free_yearly"
            else -> ""
        }
    }

    fun onPayStart(context: Context?, details: ProductInfo?) {
    }

    fun onPaySuccess(context: Context, purchase: Purchase, details: ProductInfo?) {
        // A null details drops the whole success path: no pay_success event, no tracking and no
        // cached product id.
        details ?: return
        EventReporter.logSimpleEvent(context, "pay_success")

        trackPaySuccess(context, purchase, details)
        saveInfo(purchase)
    }

    fun onPayCancel(context: Context?, details: ProductInfo?) {
    }

    /**
     * The cache write runs on a launched coroutine, so it may finish after this method returns. A
     * null purchase still writes, with an empty product id.
     */
    fun saveInfo(purchase: Purchase?) {
        CoroutineLauncher.launch {
            val productId = purchase?.let { PurchaseIdentifier.getProductId(it) }.orEmpty()
            VipStatusFlow.currentSkuCache().put(productId)
        }
    }

    private fun trackPaySuccess(context: Context, purchase: Purchase, item: ProductInfo) {
        val afParams = mutableMapOf<String, Any?>()
        afParams["sku"] = item.skuId
        val revenue = item.price
        afParams["af_revenue"] = revenue
        afParams["af_currency"] = item.currency
        afParams["orderInfo"] = purchase.originalJson

        // This is the same id that saveInfo later caches; here it is the key for first-purchase
        // detection.
        val productId = PurchaseIdentifier.getProductId(purchase)

        // 打点成功
        // 当前记录中不包含该productId时，上报 new_pay_success
        if (!ProductRepository.store.current().contains(productId)) {
            // Reached only when the product store's current set lacks this id, so buying a product
            // already in that set skips new_pay_success.
            val newPayParams = mutableMapOf<String, Any?>()
            newPayParams["revenue"] = revenue
            newPayParams["currency"] = item.currency
            newPayParams["orderId"] = ValueUtils.orDefault(purchase.orderId, "")
            newPayParams["productId"] = productId
            newPayParams["purchaseTime"] = purchase.purchaseTime
            newPayParams["purchaseState"] = purchase.purchaseState
            newPayParams["autoRenewing"] = purchase.isAutoRenewing
            newPayParams["acknowledged"] = purchase.isAcknowledged
            EventReporter.logSimpleEvent(context, "new_pay_success", newPayParams)
        }
        // da_pay_success is logged on every call, whether or not new_pay_success fired above.
        Analytics.logEvent("da_pay_success") { buildPaySuccessParams(purchase, item) }
    }

    /**
     * This shares the vip_click_event name with trackPayClick; only the params, such as
     * current_page, tell the two apart.
     */
    fun trackVipClick() {
        Analytics.logEvent("vip_click_event") { buildVipClickParams() }
    }

    /**
     * This shares the vip_button_show name with trackMainButtonShow, which sends a larger param
     * set.
     */
    fun trackVipButtonShow() {
        Analytics.logEvent("vip_button_show") { buildVipButtonShowParams() }
    }

    fun trackPayClick() {
        Analytics.logEvent("vip_click_event") { buildPayClickParams() }
    }

    fun trackMainButtonShow(free: Boolean) {
        Analytics.logEvent("vip_button_show") { buildMainButtonShowParams(free) }
    }

    fun trackPageView() {
        Analytics.logEvent("page_view") { buildPageViewParams() }
    }

    private fun buildPaySuccessParams(purchase: Purchase, item: ProductInfo): Map<String, Any?> =
        mapOf(
            "refer" to ReferUtil.getRefer(),
            "order_id" to ValueUtils.orDefault(purchase.orderId, ""),
            "sku_id" to item.skuId,
            "currency" to item.currency,
            "value" to item.price,
        )

    private fun buildVipClickParams(): Map<String, String> {
        val refer = ReferUtil.getRefer()
        return mapOf(
            "current_page" to "会员购买页",
            "button_type" to "VIP运营入口",
            "button_function" to "购买会员",
            "refer" to refer,
            "button_name" to "会员购买页_购买",
        )
    }

    /**
     * This builds a map equal to buildVipClickParams, so the event name is the only difference
     * between the two reports.
     */
    private fun buildVipButtonShowParams(): Map<String, String> {
        val refer = ReferUtil.getRefer()
        return mapOf(
            "current_page" to "会员购买页",
            "button_type" to "VIP运营入口",
            "button_function" to "购买会员",
            "refer" to refer,
            "button_name" to "会员购买页_购买",
        )
    }

    /**
     * With refer TYPE_FREE, the trial-dialog button name is sent and ad_position_new is empty.
     * With TYPE_REMOVE_AD, the general-dialog name and the Banner position are sent. Any other
     * refer gives the general name and an empty position.
     */
    private fun buildPayClickParams(): Map<String, String> {
        val refer = ReferUtil.getRefer()
        return mapOf(
            "current_page" to "支付界面",
            "button_type" to "VIP运营入口",
            "button_function" to "购买会员",
            "refer" to refer,
            "button_name" to if (refer == "TYPE_FREE") "试用弹窗_购买" else "通用弹窗_购买",
            "ad_position_new" to if (refer == "TYPE_REMOVE_AD") "Banner广告" else "",
        )
    }

    /**
     * dialog follows isTrialDialog while button_name follows refer, so free=true with refer
     * TYPE_REMOVE_AD yields a trial dialog labelled with the general button name.
     */
    private fun buildMainButtonShowParams(isTrialDialog: Boolean): Map<String, String> {
        val refer = ReferUtil.getRefer()
        return mutableMapOf(
            "current_page" to "主界面",
            "dialog" to if (isTrialDialog) "试用弹框" else "通用弹框",
            "button_type" to "VIP运营入口",
            "button_function" to "购买会员",
            "refer" to refer,
            "button_name" to if (refer == "TYPE_FREE") "试用弹窗_购买" else "通用弹窗_购买",
            "ad_position_new" to if (refer == "TYPE_REMOVE_AD") "Banner广告" else "",
        )
    }

    private fun buildPageViewParams(): Map<String, String> =
        mapOf(
            "current_page" to "会员购买页",
            "refer" to ReferUtil.getRefer(),
        )
}
