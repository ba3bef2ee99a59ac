/*
 * Wraps Google's User Messaging Platform so the app can gather ad consent and then check whether
 * ads may be requested. A single shared instance holds the ConsentInformation. gatherConsent first
 * refreshes the consent status, and only when that succeeds does it load and show a form, and only
 * if the platform says one is needed. Either outcome reaches the caller through a single
 * ConsentFormListener call, carrying a FormError on failure.
 */
package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class ConsentManager private constructor(context: Context) {

    /**
     * Obtained once per instance, and the singleton is built with the first caller's context, so
     * contexts passed to later getOrCreate calls are not used.
     */
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    /**
     * 加载并显示同意表单（如果需要）
     *
     * @param activity 当前 Activity 实例
     * @param onConsentGatheringCompleteListener 同意表单表单收集完成后的回调
     */
    fun gatherConsent(activity: Activity, onConsentGatheringCompleteListener: ConsentFormListener) {

        val debugSettings = ConsentDebugSettings.Builder(activity).build()

        // 创建请求参数
        val params = ConsentRequestParameters.Builder().apply {
            setConsentDebugSettings(debugSettings)
        }.build()

        // 请求同意信息更新
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            { loadConsentForm(activity, onConsentGatheringCompleteListener) },
            { formError ->
                onConsentInfoError(onConsentGatheringCompleteListener, formError)
            }
        )
    }

    /**
     * 加载并显示同意表单（如果需要）
     *
     * @param activity 当前 Activity 实例
     */
    private fun loadConsentForm(activity: Activity, onConsentGatheringCompleteListener: ConsentFormListener) {
        // Runs only after a successful info update, so the platform decides from fresh status
        // whether a form is needed. The callback fires after dismissal, or straight away when no
        // form is required.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            { formError ->
                onConsentFormDismissed(onConsentGatheringCompleteListener, formError)
            }
        )
    }

    /**
     * 检查是否可以请求广告
     *
     * @return 如果可以请求广告，则返回 true；否则返回 false
     */
    fun canRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }

    /**
     * One callback serves both the update-failure path and the form-dismissed path, so a null
     * error is the only sign that gathering finished without error.
     */
    fun interface ConsentFormListener {
        fun onConsentFormResult(error: FormError?)
    }

    private fun onConsentInfoError(onConsentGatheringCompleteListener: ConsentFormListener, error: FormError?) {
        onConsentGatheringCompleteListener.onConsentFormResult(error);
    }

    private fun onConsentFormDismissed(onConsentGatheringCompleteListener: ConsentFormListener, error: FormError?) {
        onConsentGatheringCompleteListener.onConsentFormResult(error);
    }

    companion object ConsentManagerFactory {
        @Volatile
        private var instance: ConsentManager? = null

        fun getOrCreate(context: Context): ConsentManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized keeps racing threads from each constructing
            // one.
            return instance ?: synchronized(this) {
                instance ?: ConsentManager(context).also {
                    instance = it
                }
            }
        }
    }
}
