package com.brabezo.home.grid

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.VersionManager
import app.manage.LockAppManager
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import app.analytics.AppLauncher as CloneEngine

/** A clone made the way the app makes one: the engine installs it, the app list records it. */
fun Application.makeClone(pkg: String, label: String) {
    installApp(pkg, label)
    assertTrue(CloneEngine.getInstance().install(this, 0, pkg, null, false, false, false, false))
    VersionManager.getInstance().init(this).buildAppInfo(pkg, 0, false, "")
}

/** The launcher entry as Android starts it (an activity-alias resolves to its target). */
fun Application.launchHome(): MainActivity {
    val intent = packageManager.getLaunchIntentForPackage(packageName)!!
    val info = packageManager.getActivityInfo(intent.component!!, PackageManager.GET_META_DATA)
    val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

fun MainActivity.grid(): RecyclerView = findViewById<RecyclerView>(R.id.rv_apps).apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun RecyclerView.tile(name: String): View? = (0 until childCount).map { getChildAt(it) }
    .firstOrNull { it.findViewById<TextView>(R.id.item_app_name)?.text?.toString() == name }

fun Application.startedIntents(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** LockAppManager keeps its list for the process; a test starts from the stored (empty) one. */
fun forgetLockCache() {
    LockAppManager::class.java.getDeclaredField("cacheList").apply { isAccessible = true }.set(LockAppManager, null)
}
