package com.galtenor.multiaccount

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.brabezo.home.grid.HomeFragment
import com.brabezo.home.grid.MainActivity
import com.brabezo.u4t.app.MainApplication
import com.galtenor.kxqp.datastore.DataStore
import appserver.AppServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as Android does: the manifest's Application, then the launcher (MAIN/LAUNCHER)
 * activity, against the replacement server. Agrees to the privacy dialog of a fresh install,
 * leaves target/screens/home.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    @Test
    fun launcherOpensHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        DataStore.ensureInitialized()
        val server = AppServer().start(0)
        System.setProperty("app.server.url", server.url())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // the launcher entry is an activity-alias: Android starts its target activity
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get() as MainActivity
        assertTrue(activity.supportFragmentManager.findFragmentById(com.galtenor.kxqp.top.R.id.mainactivity) is HomeFragment)

        // a fresh install asks for privacy consent; agreeing starts the network monitor and the calls that wait for it
        val privacy = ShadowDialog.getLatestDialog()
        // the push token's fetch gets a runner thread of its own (with no Firebase values here the fetch ends quietly)
        fun runners() = Thread.getAllStackTraces().keys.count { it.name == "TaskRunner" }
        val runnersBefore = runners()
        privacy.findViewById<View>(com.galtenor.kxqp.top.R.id.tv_agree).performClick()
        val calls = listOf("/spcapp/app", "/apiservice/vip/price-group/v1", "/overseaad/freqtime", "/video/conf", "/activity/ad", "/virtual/attri", "/trial/getrecomapps")
        val end = System.currentTimeMillis() + 20_000
        while ((!server.paths.containsAll(calls) || runners() == runnersBefore) && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(calls, calls.filter { it in server.paths })
        assertEquals(runnersBefore + 1, runners())
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, DataStore.adsConsent().get()) // the ad consent, gathered once privacy is agreed
        // a second start does not ask again
        Robolectric.buildActivity(cls, intent).setup()
        assertEquals(privacy, ShadowDialog.getLatestDialog())
        System.clearProperty("app.server.url")
        server.stop()

        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        println("Home screen texts: $texts")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/home.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${out.absolutePath}")
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
