/*
 * Ties Google Play purchase queries to locally stored subscription data and to a server login
 * through ZMLoginNetUtil. Every successful query passes through handlePurchaseResult, which saves
 * or clears the VIP tier, token and order id before handing the purchase on. processPurchase and
 * verifyPurchase run sign-in, then PurchasePostUtil.handlePurchase, then the login, then the
 * success callback. checkPurchaseExpiry reads the last login request time before querying and uses
 * it to choose between posting the purchase with a later expiry check and showing the expire
 * dialog directly.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import billing.BillingManager
import billing.BillingResultUtil
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import purchase.post.PurchasePostUtil
import d3.ExpireTracker
import common.PurchaseIdentifier
import common.ValueUtils
import app.billing.sku.ProductCatalog
import callback.LoginCallback
import prefs.SharedPrefsUtil
import app.spconfig.SpConfigRepository
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object PurchaseManager {

    private fun onAccountVerified(context: Context, successCallback: () -> Unit) {
        checkAccountValidity(context, successCallback)
    }

    /**
     * purchaseSupplier gets results only through handlePurchaseResult; expireListener is the
     * second BillingManager callback and defaults to doing nothing.
     */
    private fun queryPurchases(context: Context, purchaseSupplier: (Purchase?) -> Unit, expireListener: () -> Unit = {}) {
        BillingManager.getInstance().queryPurchases(
            { result, purchase ->
                handlePurchaseResult(context, purchaseSupplier, result, purchase)
            },
            {
                expireListener()
            }
        )
    }

    private fun handlePurchaseResult(context: Context, purchaseSupplier: (Purchase?) -> Unit, billingResult: BillingResult, purchase: Purchase?) {
        // On failure the stored tier, token and order id are left as they were and the supplier
        // gets null.
        if (BillingResultUtil.isSuccess(billingResult)) {
            if (purchase != null) {
                // The tier is derived from the purchase's product id through ProductCatalog; a
                // null orderId is stored as an empty string.
                SpConfigRepository.saveGoogleVipType(context, ProductCatalog.tierOf(PurchaseIdentifier.getProductId(purchase)))
                SpConfigRepository.saveSubscriptionToken(context, purchase.purchaseToken)
                SpConfigRepository.saveOrderId(context, ValueUtils.orDefault(purchase.orderId, ""))
            } else {
                // A successful query with no purchase clears the stored subscription: tier 0, no
                // token, empty order id.
                SpConfigRepository.saveGoogleVipType(context, 0)
                SpConfigRepository.saveSubscriptionToken(context, null)
                SpConfigRepository.saveOrderId(context, "")
            }
            PayStatisticUtil.saveInfo(purchase)
            purchaseSupplier(purchase)
        } else {
            purchaseSupplier(null)
        }
    }

    private fun showExpireDialog(activity: Activity?) {
        // A null or finishing activity gets no dialog; otherwise showing it is posted to the main
        // thread.
        if (activity == null || activity.isFinishing) return
        ThreadUtil.runOnMainThread { showUpgradeDialog(activity) }
    }

    private fun showUpgradeDialog(activity: Activity) {
        PayDialogUtil.showPayDialogOfType(activity, 9)
    }

    /** Queries purchases again; [callback] runs when the subscription saved before is no longer found. */
    fun handleCallback(activity: Activity, callback: () -> Unit) {
        // The supplier does nothing, but handlePurchaseResult still saves or clears the stored
        // purchase data first.
        queryPurchases(activity, {}, callback)
    }

    /** Queries purchases; when a login check is due the purchase is posted and the account re-validated, otherwise the expire dialog may be shown. */
    fun checkPurchaseExpiry(activity: Activity, showExpire: Boolean = true) {
        // Read once before the query, so both callbacks act on the same decision.
        val shouldRequest = shouldRequestLogin(activity)
        queryPurchases(activity, { purchase ->
            onPurchaseQueried(shouldRequest, activity, showExpire, purchase)
        }, {
            // When a login check is due, this path does nothing; only when it is not due does it
            // show the dialog and track expiry.
            onNoPurchaseFound(shouldRequest, showExpire, activity)
        })
    }

    private fun onPurchaseQueried(shouldRequest: Boolean, activity: Activity, showExpire: Boolean, purchase: Purchase?) {
        // With no login check due, a queried purchase triggers nothing further; purchase may be
        // null after a failed query and is still posted.
        if (shouldRequest) {
            PurchasePostUtil.handlePurchase(activity, purchase) {
                retryShowExpire(activity, showExpire)
            }
        }
    }

    private fun retryShowExpire(activity: Activity, showExpire: Boolean) {
        showAccountExpired(activity, showExpire)
    }

    private fun onNoPurchaseFound(shouldRequest: Boolean, showExpire: Boolean, activity: Activity) {
        if (!shouldRequest) {
            if (showExpire) showExpireDialog(activity)
            ExpireTracker.track()
        }
    }

    // A login check is due once 30 minutes have passed since the last request.
    private fun shouldRequestLogin(activity: Activity): Boolean {
        // The default stored time of 0 gives a huge diff and so true; abs makes a stored time
        // later than now count by its distance, so 40 minutes ahead returns true and 10 minutes
        // back returns false.
        val diff = abs(System.currentTimeMillis() - SharedPrefsUtil.getLong(activity, "pay_config", "last_request_login_time", 0L))
        return diff >= TimeUnit.MINUTES.toMillis(30)
    }

    private fun handlePurchaseOrLogin(purchase: Purchase?, activity: Activity, successCallback: () -> Unit) {
        // Without a purchase from the caller, the current one is queried first and verified even
        // when the query yields null.
        if (purchase == null) {
            queryPurchases(activity, { queriedPurchase ->
                completeVerification(activity, successCallback, queriedPurchase)
            })
        } else {
            verifyPurchase(activity, purchase, successCallback)
        }
    }

    private fun completeVerification(activity: Activity, successCallback: () -> Unit, purchase: Purchase?) {
        verifyPurchase(activity, purchase, successCallback)
    }

    private fun checkAccountValidity(context: Context, successCallback: () -> Unit) {
        ZMLoginNetUtil.zmLogin(
            context,
            SpConfigRepository.getGmailAddress(context),
            SpConfigRepository.getPurchaseToken(context),
            object : LoginCallback {
                override fun onComplete() {
                    successCallback()
                }
            })
    }

    private fun showAccountExpired(activity: Activity, showExpire: Boolean) {
        // Unlike checkAccountValidity, this reacts to onLoginStateChanged rather than onComplete,
        // and only then shows the dialog and tracks expiry.
        ZMLoginNetUtil.zmLogin(
            activity,
            SpConfigRepository.getGmailAddress(activity),
            SpConfigRepository.getPurchaseToken(activity),
            object : LoginCallback {
                override fun onLoginStateChanged() {
                    if (showExpire) {
                        showExpireDialog(activity)
                    }
                    ExpireTracker.track()
                }
            })
    }

    fun resetPurchaseCache(context: Context) {
        // Signs out of Google and clears the stored VIP info; nothing is queried afterwards.
        GoogleSignInHelper.signOut2(context)
        SpConfigRepository.clearVipInfo(context)
    }

    /**
     * successCallback runs only after PurchasePostUtil finishes and the login then reports
     * onComplete.
     */
    fun verifyPurchase(context: Context, purchase: Purchase?, successCallback: () -> Unit = {}) {
        PurchasePostUtil.handlePurchase(context, purchase) {
            onAccountVerified(context, successCallback)
        }
    }

    fun processPurchase(activity: Activity, purchase: Purchase?, successCallback: () -> Unit, failedCallback: () -> Unit) {
        // On first launch the method returns without calling either callback.
        if (SpConfigRepository.isFirstLaunch(activity)) return
        // failedCallback is handed only to sign-in; failures later in posting or login do not
        // reach it.
        GoogleSignInHelper.signIn(activity, {
            handlePurchaseOrLogin(purchase, activity, successCallback)
        }, failedCallback)
    }
}
