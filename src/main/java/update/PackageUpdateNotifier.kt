package update

import analytics.Analytics

/** Reports that a clone's package was updated to a newer version (by the package installer). */
object PackageUpdateNotifier {
    @JvmStatic
    fun onPackageUpdated(packageName: String) {
        Analytics.logEvent("da_clone_package_updated") { mapOf("pkg" to packageName) }
    }
}
