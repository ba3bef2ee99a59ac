/*
 * Holds a serializable record of one app (package, label, optional icon, icon cache path, sort
 * letter) and turns it into AppInfo objects for several uses. The companion factory builds an
 * entry from an ApplicationInfo by loading its label through PackageManager and deriving the sort
 * letter from that label. The value 1 in type marks a local entry, which copyAsLocal produces and
 * isLocal tests. The public to*Info methods go through two private builders: one also decodes the
 * icon from iconSavePath, the other records an apk path. Each public method then sets its own
 * fixed gameType string.
 */
package app.manage

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.analytics.SortLetterHelper
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.ApkParser
import java.io.Serializable

class AppEntry(
  private val type: Int = 2,
  @JvmField val packageName: String,
  @JvmField val appName: String = "",
  @JvmField var icon: Drawable? = null,
  @JvmField val iconSavePath: String,
  val sort: SortInfo = SortInfo(""),
  private val gameId: String = "" + (packageName + appName).hashCode()
) : Serializable {
  companion object FACTORY {
    /**
     * Entries built here keep the default type 2 and a null icon. Only the cache path where an
     * icon can be stored is filled in.
     */
    fun fromApplicationInfo(context: Context, applicationInfo: ApplicationInfo): AppEntry {
      val appName = applicationInfo.loadLabel(context.packageManager).toString()
      val packageName = applicationInfo.packageName
      val iconSave = AppBaseHelper.getIconCachePath(context, applicationInfo.packageName)
      val sortLetter = SortLetterHelper.getInstance().getSortLetters(appName)
      val sort = SortInfo(sortLetter)
      return AppEntry(
        packageName = packageName,
        appName = appName,
        iconSavePath = iconSave,
        sort = sort
      )
    }
  }

  /**
   * Nothing here sets first and last, so both stay false until a caller changes them.
   */
  class SortInfo(val sortLetter: String) : Serializable {
    var first = false
    var last = false
    override fun toString(): String {
      return "Sort{" +
        "sortLetter='" + sortLetter + '\'' +
        ", isFirst=" + first +
        ", isLast=" + last +
        '}'
    }
  }

  private fun toAppInfoWithIcon(uid: Int): AppInfo = AppInfo().also {
    it.gameId = gameId
    it.packageName = packageName
    it.appName = appName
    it.iconPath = iconSavePath
    // The cached icon file is decoded on the calling thread every time this builder runs.
    it.icon = BitmapDrawable(BitmapFactory.decodeFile(iconSavePath))
    it.uid = uid
  }

  private fun toAppInfoWithApk(path: String, uid: Int): AppInfo = AppInfo().also {
    it.gameId = gameId
    it.packageName = packageName
    it.appName = appName
    it.path = path
    it.iconPath = iconSavePath
    it.uid = uid
  }

  /**
   * Keeps type, gameId and the same SortInfo instance, so changes to first or last show in both
   * entries.
   */
  fun copyWithoutIcon(): AppEntry =
    AppEntry(type, packageName, appName, null, iconSavePath, sort, gameId)

  /**
   * Forces type 1, so isLocal on the copy returns true whatever the source's type was.
   */
  fun copyAsLocal(): AppEntry =
    AppEntry(1, packageName, appName, icon, iconSavePath, sort, gameId)

  fun isLocal(): Boolean = type == 1

  /**
   * uid defaults to 0. The apk path is looked up through ApkParser after the icon-based builder
   * has run.
   */
  fun toInstalledInfo(context: Context, uid: Int = 0): AppInfo =
    toAppInfoWithIcon(uid).also {
      it.path = ApkParser.getApkPath(context, packageName)
      it.gameType = "5"
    }

  /**
   * Same apk-path builder as toApkInfo, differing only in the gameType string.
   */
  fun toPendingInfo(uid: Int, path: String): AppInfo =
    toAppInfoWithApk(path, uid).also {
      it.gameType = "6"
    }

  fun toApkInfo(uid: Int, path: String) = toAppInfoWithApk(path, uid).also {
    it.gameType = "5"
  }

  /**
   * Always uses uid 0.
   */
  fun toLocalApkInfo(path: String) = toAppInfoWithApk(path, 0).also {
    it.gameType = "1"
  }

  override fun toString(): String = "AppInfo{" +
    "type=" + type +
    ", packageName='" + packageName + '\'' +
    ", appName='" + appName + '\'' +
    ", icon=" + icon +
    ", iconSavePath='" + iconSavePath + '\'' +
    ", gameId='" + gameId + '\'' +
    ", sort=" + sort +
    '}'
}
