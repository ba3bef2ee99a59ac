/*
 * Asks ConsentManager to gather ad consent from inside a task handed to ThreadUtil.post. When
 * gathering finishes without a form error, it stores the result in DataStore and flushes
 * AnalyticsTracker.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import com.galtenor.kxqp.datastore.DataStore
import com.google.android.ump.FormError

object ConsentHelper {

    fun checkConsent(activity: Activity) {
        ThreadUtil.post { requestConsent(activity) }
    }

    private fun requestConsent(activity: Activity) {
        val consentManager = ConsentManager.getOrCreate(activity)
        consentManager.gatherConsent(activity) { formError ->
            onConsentInfoUpdated(consentManager, formError)
        }
    }

    private fun onConsentInfoUpdated(consentManager: ConsentManager, formError: FormError?) {
        "checkShow: consentGatheringComplete: errorCode = ${formError?.errorCode} errorMessage = ${formError?.message}"

        // A form error leaves the stored consent value unchanged and skips the flush, so any value
        // stored earlier stays in effect.
        if (formError != null) return

        val canRequestAds = consentManager.canRequestAds()
        "checkShow: consentGatheringComplete: canRequestAds = $canRequestAds"

        // 2: ads may be requested, 1: they may not
        DataStore.adsConsent().set((if (canRequestAds) 2 else 1))
        AnalyticsTracker.flush()
    }

}
