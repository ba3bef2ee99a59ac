/*
 * Turns a per-package flag bit for a cloned app's uid on and off through ClonedAppManager and
 * reads it back. closeNotification passes false for the bit, openNotification passes true, and
 * isNotificationClosed reports whether the bit is set. Every call catches and prints exceptions
 * rather than throwing them.
 */
package com.galtenor.kxqp.util

import com.galtenor.kxqp.model.VMFlagBean
import app.manage.ClonedAppManager

object NotificationCloseHelper {
	fun closeNotification(uid: Int, packageName: String?) {
		StringBuilder().append("closeNotification: uid = ").append(uid).append(" packageName = ").append(packageName)
		try {
			// 0x2000000 为通知开关标志位
			val result: Boolean = ClonedAppManager.getInstance()
				.setPackageFlag(uid, packageName, 0x2000000L, false)
			StringBuilder().append("closeNotification: result = ").append(result)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	fun isNotificationClosed(uid: Int, packageName: String): Boolean {
		StringBuilder().append("isCloseNotification: uid = ").append(uid).append(" packageName = ").append(packageName)
		try {
			val flags: Long =
				ClonedAppManager.getInstance().getPackageFlags(uid, packageName)
			val packageCapFlag: String = VMFlagBean.describeFlags(flags)
			StringBuilder().append("isCloseNotification: packageCapFlag = ").append(packageCapFlag)
			// The mask tests the single bit: flags 0x2000001 give true, and flags 0x1 give false.
			val value =
				((flags and 0x2000000L) == 0x2000000L)
			StringBuilder().append("isCloseNotification: result = ").append(value)
			return value
		} catch (e: Exception) {
			e.printStackTrace()
		}
		// Reached only after an exception, so a failed lookup reads as not closed.
		return false
	}

	fun openNotification(uid: Int, packageName: String?) {
		StringBuilder().append("openNotification: uid = ").append(uid).append(" packageName = ").append(packageName)
		try {
			val result: Boolean = ClonedAppManager.getInstance()
				.setPackageFlag(uid, packageName, 0x2000000L, true)
			StringBuilder().append("openNotification: result = ").append(result)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
