package com.galtenor.kxqp.platforms

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import com.galtenor.kxqp.util.NetworkHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Installs a launchable app on the Robolectric device and announces it as the system does. */
fun Application.installApp(pkg: String, label: String) {
    val pm = shadowOf(packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
        }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
}

/** Runs the main looper until the condition holds (work on the app's pools feeds it), at most ~10 s. */
fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met")
}

/** A fresh network monitor sees a network come up and, when not [online], go again. */
fun Context.setOnline(online: Boolean) {
    NetworkHelper().startMonitoring(this)
    val callback = shadowOf(getSystemService(ConnectivityManager::class.java)).networkCallbacks.last()
    val network = ShadowNetwork.newInstance(1)
    callback.onAvailable(network)
    if (!online) callback.onLost(network)
}
