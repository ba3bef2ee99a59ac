package ad.reward

import com.galtenor.kxqp.platforms.waitFor
import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.AdConfigResponse
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.BlockActivityN
import com.galtenor.kxqp.ui.LocalSplashActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The splash before a clone launches (AppLauncher's showSplashOnEntry, place 2) when no ad network fills. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private var continued = 0

    @Before
    fun setUp() {
        DataStore.init(app)
        server.start()
        System.setProperty("app.server.url", server.url("/").toString())
        // the server offers AdMob and another network for the launch splash; neither fills
        AdManager.applyPlatforms(app, listOf(AdConfigResponse(2, listOf(9, 104))))
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.shutdown()
    }

    private fun launchGate(): Activity {
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManagerOfSplash.showSplashOnEntry(launcher, 2) { continued++ }
        return launcher
    }

    @Test
    fun noFillAndNoHouseAdContinuesTheLaunch() {
        server.enqueue(MockResponse().setBody("""{"code":1,"data":[]}"""))
        val launcher = launchGate()

        waitFor { continued == 1 }
        assertEquals("/activity/adlast", server.takeRequest().requestUrl!!.encodedPath)
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertFalse(DataStore.adRequesting().value)
    }

    @Test
    fun noFillShowsTheHouseSplashWhichCountsDownClosesAndContinues() {
        server.enqueue(MockResponse().setBody(
            """{"code":1,"data":[{"gameId":7,"description":"Space race","callToAction":"Install","isImage":true,"countdown":2,"clickType":1,"packageName":"com.example.race"}]}"""
        ))
        val launcher = launchGate()
        waitFor { shadowOf(launcher).peekNextStartedActivity() != null }
        val splash = Robolectric.buildActivity(LocalSplashActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()

        val countdown = splash.findViewById<TextView>(R.id.tv_countdown)
        val close = splash.findViewById<View>(R.id.iv_close)
        assertEquals("2", countdown.text.toString())
        assertEquals("Space race", splash.findViewById<TextView>(R.id.tv_description).text.toString())
        assertEquals(View.GONE, close.visibility)
        splash.onBackPressedDispatcher.onBackPressed()
        assertFalse(splash.isFinishing)

        waitFor { close.visibility == View.VISIBLE }
        assertEquals(View.GONE, countdown.visibility)
        assertEquals(0, continued)
        close.performClick()
        assertTrue(splash.isFinishing)
        assertEquals(1, continued)
    }

    @Test
    fun anImageHouseAdShowsWithoutWaitingForANewVideosDownload() {
        // the video's download gets no answer during the test
        server.enqueue(MockResponse().setBody(
            """{"code":1,"data":[{"gameId":8,"isImage":false,"videoUrl":"${server.url("/video.mp4")}"},{"gameId":7,"description":"Space race","isImage":true,"countdown":2}]}"""
        ))
        val launcher = launchGate()
        waitFor { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(LocalSplashActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertEquals("/activity/adlast", server.takeRequest().requestUrl!!.encodedPath)
        // the video still downloads, to show another time
        assertEquals("/video.mp4", server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!.encodedPath)
    }

    @Test
    fun resumeSplashInTheCacheTestGroupEndsInOneCallbackOnce() {
        DataStore.abGroups.setValue(setOf("ad_cache"))
        server.enqueue(MockResponse().setBody("""{"code":1,"data":[]}"""))
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        var next = 0
        var cancelled = 0
        AdManagerOfSplash.showSplash(launcher, 8, { next++ }, { cancelled++ })
        waitFor { shadowOf(launcher).peekNextStartedActivity() != null }
        Robolectric.buildActivity(BlockActivityN::class.java, shadowOf(launcher).nextStartedActivity).setup()

        // no network fills and there is no house ad: the splash page closes as cancelled
        waitFor { next + cancelled > 0 }
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals(0, next)
        assertEquals(1, cancelled)
        DataStore.abGroups.setValue(emptySet())
    }
}
