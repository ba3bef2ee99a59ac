package com.app.client.helper.account

import android.content.Context
import app.spconfig.SpConfigRepository

/** The signed-in account as the reward page sees it, read once until resetCache (after a VIP change). */
object AccountManager {
    class AccountInfo(private val googleLoginStatus: Boolean) {
        fun getGoogleLoginStatus() = googleLoginStatus
    }

    @Volatile
    private var cached: AccountInfo? = null

    @JvmStatic
    fun getAccountInfo(context: Context) = cached ?: AccountInfo(SpConfigRepository.getGmailAddress(context).isNotEmpty()).also { cached = it }

    @JvmStatic
    fun resetCache(context: Context) {
        cached = null
    }
}
