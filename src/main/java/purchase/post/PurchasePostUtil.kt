/*
 * Reports a Play Billing purchase to the server for order checking. handlePurchase moves the work
 * to a background thread. There, verifyThenPost asks SpConfigRepository whether the token should
 * be posted. If so, postPurchase builds a PurchaseBean, wraps it in JSON with the device language
 * and sends it from a coroutine. A server code of 1 saves the token locally and counts as success.
 * Callers pass one callback for both outcomes, so they only learn that handling finished.
 */
package purchase.post

import android.content.Context
import app.billing.sku.ProductCatalog
import app.network.ApiClient
import app.spconfig.SpConfigRepository
import com.android.billingclient.api.Purchase
import com.galtenor.kxqp.model.PurchaseBean
import com.galtenor.kxqp.util.JsonUtil
import com.galtenor.kxqp.util.ThreadUtil
import common.CoroutineLauncher
import common.PurchaseIdentifier
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object PurchasePostUtil {

    /**
     * Returns null for a null purchase. Otherwise it copies the product id and token, and sets the
     * type from ProductCatalog's tier for that id.
     */
    private fun buildPurchaseBean(purchase: Purchase?): PurchaseBean? {
        return if (purchase == null) {
            null
        } else {
            val bean = PurchaseBean()
            val id = PurchaseIdentifier.getProductId(purchase)
            bean.setProductId(id)
            bean.setPurchaseToken(purchase.purchaseToken)
            bean.setProductType(ProductCatalog.tierOf(id))
            bean
        }
    }

    private fun postPurchaseAsync(
        context: Context,
        purchase: Purchase,
        successCallback: () -> Unit,
        failedCallback: () -> Unit
    ) {
        // Runs the token check off the calling thread, before any network work.
        ThreadUtil.runInBackground {
            verifyThenPost(
                purchase,
                context,
                successCallback,
                failedCallback
            )
        }
    }

    private fun verifyThenPost(
        purchase: Purchase,
        context: Context,
        successCallback: () -> Unit,
        failedCallback: () -> Unit
    ) {
        // Serializes the token check on the token String object.
        synchronized(purchase.purchaseToken) {
            if (SpConfigRepository.isTokenValid(
                    context,
                    purchase.purchaseToken
                )
            ) {
                postPurchase(
                    context, buildPurchaseBean(purchase),
                    successCallback, failedCallback
                )
            } else {
                // A false result skips the request and still reports success.
                successCallback.invoke()
            }
        }
    }

    private fun postPurchase(
        context: Context,
        purchasesBean: PurchaseBean?,
        successCallback: () -> Unit,
        failedCallback: () -> Unit
    ) {
        "purchasePostRequest: beanList = $purchasesBean"
        if (purchasesBean == null) {
            failedCallback.invoke()
            return
        }
        val purchaseJson = JSONObject()
        try {
            purchaseJson.put(
                "language", Locale.getDefault().getLanguage()
            )//语言
            purchaseJson.put("purchase", JsonUtil.toJsonObject(purchasesBean))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The request runs in a coroutine, so postPurchase returns before any callback fires.
        CoroutineLauncher.launch {
            try {
                val responseData = ApiClient.secureService.checkOrder(purchaseJson)
                "purchasePostRequest: onSuccess: responseData = $responseData"
                // Only code 1 stores the token and reports success; any other code reports
                // failure.
                if (responseData.code == 1) {//上传成功
                    SpConfigRepository.savePurchaseToken(
                        context, purchasesBean.getPurchaseToken()
                    )
                    successCallback.invoke()
                } else {
                    failedCallback.invoke()
                }
            } catch (e: Throwable) {
                "acknowledge: onError: e = $e"
                // Any thrown error, such as a network failure, reports failure.
                failedCallback.invoke()
            }

        }
    }

    fun handlePurchase(
        context: Context,
        purchase: Purchase?,
        finishCallback: () -> Unit
    ) {
        // A null purchase finishes at once, with no request sent.
        purchase ?: run {
            finishCallback.invoke()
            return
        }
        postPurchaseAsync(
            context,
            purchase, finishCallback, finishCallback
        )
    }
}
