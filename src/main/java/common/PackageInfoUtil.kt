package common

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/** The version code of a package as a long (0 for none). */
object PackageInfoUtil {
    @JvmStatic
    fun getLongVersionCode(info: PackageInfo?): Long = info?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L
}
