package app.manage

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.analytics.AppLauncher
import app.analytics.VersionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Clones for tests: an installed app, cloned by the engine stand-in and listed in the app list file of [uid]. */
object TestClones {
    /** Forgets the engine's record of an earlier test's application. */
    fun reset() {
        ReflectionHelpers.setStaticField(AppLauncher::class.java, "context", null)
        ReflectionHelpers.setField(AppLauncher.getInstance(), "clones", null)
    }

    fun add(context: Context, pkg: String, label: String, uid: Int = 0, shareFilter: IntentFilter? = null): AppInfo {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        if (shareFilter != null) {
            val share = ComponentName(pkg, "$pkg.ShareActivity")
            pm.addActivityIfNotPresent(share)
            pm.addIntentFilterForActivity(share, shareFilter)
        }
        AppLauncher.getInstance().install(context, uid, pkg, null, false, false, false, false)
        return VersionManager.getInstance().init(context).buildAppInfo(pkg, uid, false, "")
    }
}
