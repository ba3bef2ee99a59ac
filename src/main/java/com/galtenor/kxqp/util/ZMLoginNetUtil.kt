/*
 * Sends a login request with the Gmail address, the purchase token and a VIP type inside a
 * coroutine from CoroutineLauncher. On a successful response it stores the returned LoginResponse
 * and reconciles VIP state. The callback's onComplete is called after any response and after any
 * thrown error. onLoginStateChanged is called only when the stored VIP state goes from VIP to
 * non-VIP.
 */
package com.galtenor.kxqp.util

import android.content.Context
import callback.LoginCallback
import com.galtenor.kxqp.model.LoginResponse
import common.CoroutineLauncher
import app.network.ApiClient
import org.json.JSONObject
import prefs.SharedPrefsUtil
import app.spconfig.SpConfigRepository

object ZMLoginNetUtil {
    fun zmLogin(context: Context, gmail: String?, purchaseToken: String?, callback: LoginCallback?) {
        CoroutineLauncher.launch {

            val type = if (SpConfigRepository.isVip(context)) {
                // VIP
                2
            } else {
                // 非VIP
                1
            }

            val requestBodyJson = JSONObject()
            try {
                // org.json's put removes the key when the value is null, so a missing gmail or
                // purchaseToken is left out of the body.
                requestBodyJson.put("gmail", gmail)
                requestBodyJson.put("purchaseToken", purchaseToken)
                requestBodyJson.put("type", type)
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }


            try {
                val responseData = ApiClient.secureService.login(requestBodyJson)
                StringBuilder().append("zmLogin: onSuccess: responseData = ").append(responseData)
                if (responseData.isSuccess) {
                    // login完成，更新vip状态
                    val oldState = VipUtils.isVip(context)
                    // VIP state is read before and after saving, so refreshVip runs only when it
                    // changes; if data cannot be cast to LoginResponse, the error lands in the
                    // catch below.
                    VipUtils.logVipState(context, "ZMLoginNetUtil", "zmLogin onSuccess before:")
                    SpConfigRepository.saveLoginResponse(context, responseData.data as LoginResponse)
                    VipUtils.logVipState(context, "ZMLoginNetUtil", "zmLogin onSuccess after:")
                    val newState = VipUtils.isVip(context)
                    if (oldState != newState) {
                        VipUtils.refreshVip(context)

                        if (!newState) {
                            // vip 状态有变，回调
                            callback?.onLoginStateChanged()
                        }
                    }
                    // The timestamp is stored only for a successful response.
                    SharedPrefsUtil.putLong(context, "pay_config", "last_request_login_time", System.currentTimeMillis())
                }
                callback?.onComplete()
            } catch (throwable: Throwable) {
                StringBuilder().append("zmLogin: onError: throwable = ").append(throwable)
                callback?.onComplete()
            }
        }
    }

}
