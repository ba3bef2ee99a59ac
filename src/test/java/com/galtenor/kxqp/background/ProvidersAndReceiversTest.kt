package com.galtenor.kxqp.background

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.app.assist.AssistantProvider
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.util.ConnectAssistanceProvider
import com.galtenor.kxqp.util.NetworkHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProvidersAndReceiversTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val pkg get() = app.packageName

    private fun callConnect(method: String, extras: Bundle? = null) =
        app.contentResolver.call("content://$pkg:com.galtenor.kxqp.provider.ConnectProvider".toUri(), method, null, extras)!!

    private fun String.toUri() = android.net.Uri.parse(this)

    @Test
    fun assistantCallIsForwardedToTheAssistantProvider() {
        Robolectric.setupContentProvider(ConnectAssistanceProvider::class.java, "$pkg:com.galtenor.kxqp.provider.ConnectProvider")
        Robolectric.setupContentProvider(AssistantProvider::class.java, "$pkg:com.galtenor.kxqp.app.assist.AssistantProvider")
        assertTrue(callConnect("assistant_call").getBoolean("extra.assistantcall.result"))
        val sms = callConnect("method.sms.permission", Bundle().apply { putString("pkg", "com.a") })
        assertFalse(sms.getBoolean("show", true))
    }

    @Test
    fun homeKeyMarksHomeAndLogsTheReturnOnce() {
        DataStore.init(app)
        val sp = app.getSharedPreferences("permissionSp", 0)
        // the home activity registers the receiver (no manifest entry: Android 8+ would not deliver)
        Robolectric.buildActivity(MainActivity::class.java).create()
        DataStore.homeFlag.set(true)
        app.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "dream"))
        ShadowLooper.idleMainLooper()
        assertFalse(sp.getBoolean("isHome", false))
        app.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra("reason", "homekey"))
        ShadowLooper.idleMainLooper()
        assertTrue(sp.getBoolean("isHome", false))
        assertFalse(DataStore.homeFlag.get())
    }

    @Test
    fun networkMonitorFollowsTheConnection() {
        // a fresh monitor: the process-wide one may have registered in an earlier test
        NetworkHelper().startMonitoring(app)
        val callback = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.last()
        val network = ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.java, 1))
        callback.onAvailable(network)
        assertTrue(NetworkHelper.isNetworkConnected())
        callback.onLost(network)
        assertFalse(NetworkHelper.isNetworkConnected())
    }
}
