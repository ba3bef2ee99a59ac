/*
 * Mutable holder for a background app's icon, label, package, uid, memory size and icon path.
 * Every field defaults to a non-null value except the icon.
 */
package app.manage

import android.graphics.drawable.Drawable

/**
 * 后台APP信息
 */
class BackgroundTaskInfo {
  var appIcon: Drawable? = null
  var appName: String = ""
  var packageName: String = ""
  var uid: Int = 0
  var memorySize: Float = 0f
  var iconPath: String = ""

  override fun toString(): String {
    return "BackTaskInfo(appIcon=$appIcon, appName=$appName, packageName=$packageName, uid=$uid, memorySize=$memorySize, iconPath=$iconPath)"
  }
}
