/*
 * Bundles a PackageInfo with a temp directory File and a private multiApk flag read through
 * isMultiApk.
 */
package app.billing.sku

import android.content.pm.PackageInfo
import java.io.File

class ApkPackage(val packageInfo: PackageInfo, val tmpDir: File, private val multiApk: Boolean) {
    fun isMultiApk() = multiApk
}
