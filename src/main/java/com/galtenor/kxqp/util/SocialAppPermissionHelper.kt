/*
 * Queues package names while the social-permission switch in DataStore is on, and later asks for
 * notification permission on behalf of one queued package. checkNotificationPermission clears the
 * queue before making the request. onNotificationPermissionResult sends an analytics event and
 * stores PhoneSettings.notificationEnabled for a granted or denied answer. Every path here leads
 * to onNext, either directly or from the permission callback.
 */
package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.permission.PermissionChecker.PermissionResult
import com.galtenor.kxqp.permission.PermissionManager
import com.galtenor.kxqp.phone.PhoneSettings
import event.EventBuilder
import manage.AppPermissionGate

/**
 * 应用启动后申请通知权限
 */
object SocialAppPermissionHelper {
    private val socialPackages = listOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.instagram.android",
        "com.facebook.katana",
        "com.facebook.orca"
    )

    /**
     * 记录待申请通知权限的包名
     */
    @JvmStatic
    fun addPendingPackage(context: Context, packageName: String) {
        // Nothing is queued when AppPermissionGate reports no support, or when the switch is off
        // or unset, because value == true treats null as off.
        if (!AppPermissionGate.isSupported(context)) return
        if (DataStore.socialPermissionEnabled.value == true) {
            DataStore.pendingSocialPackages.add(packageName)
        }
    }

    /**
     * 检查通知权限并处理结果。
     */
    @JvmStatic
    fun checkNotificationPermission(context: Context, onNext: () -> Unit) {
		if (!AppPermissionGate.isSupported(context)) {
			onNext()
			return
		}
        if (DataStore.socialPermissionEnabled.value == true &&
            DataStore.pendingSocialPackages.hasPending()
        ) {
            DataStore.socialPermissionEnabled.set(true)
            // Only the package returned by peek is used, and clear drops every other pending
            // entry. Because clearing happens before the request, a second check made during the
            // request finds nothing pending and calls onNext.
            val pkg = DataStore.pendingSocialPackages.peek()
            DataStore.pendingSocialPackages.clear()

            PermissionManager.requestNotification(context, pkg) { result ->
                onNotificationPermissionResult(pkg, context, onNext, result)
            }
        } else {
            onNext()
        }
    }

    private fun onNotificationPermissionResult(
        pkg: String,
        context: Context,
        onNext: () -> Unit,
        result: PermissionResult
    ) {
        StringBuilder().append("checkNotificationPermission: result = ").append(result)
        if (result.isGranted) {
            EventBuilder
                .instance()
                .newEvent()
                .eventId(142000)
                .action(4)
                .params(
                    JsonBuilder.newInitializedBuilder()
                    .putString("pkg", pkg)
                    .toJsonString())
                .send(context)
            PhoneSettings.notificationEnabled = true
        } else if (result.isDenied()) {
            EventBuilder
                .instance()
                .newEvent()
                .eventId(142000)
                .action(5)
                .params(
                    JsonBuilder.newInitializedBuilder()
                    .putString("pkg", pkg)
                    .toJsonString())
                .send(context)
            PhoneSettings.notificationEnabled = false
        }
        // Results that are neither granted nor denied send no event and leave the setting
        // unchanged, but onNext still runs.
        onNext()
    }
}
