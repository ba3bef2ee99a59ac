package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

object BillingResultUtil {
    fun isSuccess(result: BillingResult) = isSuccess(result.responseCode)

    fun isSuccess(responseCode: Int) = responseCode == BillingClient.BillingResponseCode.OK

    fun describe(result: BillingResult) = "code=${result.responseCode}, message=${result.debugMessage}"
}
