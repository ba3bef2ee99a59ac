package com.app.client.helper

import android.app.Activity
import com.app.client.helper.account.AccountManager
import com.app.client.listener.AbstractAdListener
import com.galtenor.kxqp.util.GoogleSignInHelper

/** Makes sure a Google account is signed in: at once when one is, else through Google sign-in. */
object LoginUtils {
    @JvmStatic
    fun checkLogin(activity: Activity, listener: AbstractAdListener) {
        if (AccountManager.getAccountInfo(activity).getGoogleLoginStatus()) return listener.onLoginSucceeded()
        GoogleSignInHelper.signIn(activity, {
            AccountManager.resetCache(activity)
            listener.onLoginSucceeded()
        }, listener::onLoginFailed)
    }
}
