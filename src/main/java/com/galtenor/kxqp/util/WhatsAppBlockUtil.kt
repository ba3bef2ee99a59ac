/*
 * Keeps private lists of two WhatsApp package names and four activity class names. The callbacks
 * for package added, changed and removed, and for a blocked activity, take a uid and a package
 * name; as shown, their bodies do no work.
 */
package com.galtenor.kxqp.util

import android.content.Context

/**
 * 拦截 WhatsApp
 */
object WhatsAppBlockUtil {

    // WhatsApp 包名
    private val WHATSAPP_PACKAGES = listOf(
        "com.whatsapp", // WhatsApp Messenger
        "com.whatsapp.w4b" // WhatsApp Business
    )

    // WhatsApp 拦截页活动
    private val WHATSAPP_BLOCKED_ACTIVITIES = listOf(
        "com.whatsapp.registration.parole.CustomRegistrationBlockActivity",
        "com.whatsapp.loginfailure.LogoutMessageActivity",
        "com.whatsapp.userban.ui.BanAppealActivity",
        "com.whatsapp.registration.app.parole.CustomRegistrationBlockActivity"
    )

    fun onPackageChanged(uid: Int, packageName: String) {}

    fun onPackageAdded(uid: Int, packageName: String) {
        runCatching {
        }
    }

    fun onPackageRemoved(uid: Int, packageName: String) {
    }

    fun onActivityBlocked(
        context: Context,
        uid: Int,
        packageName: String?,
        className: String?
    ) {
    }
}
