package com.galtenor.kxqp.share.exec

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galtenor.kxqp.top.R
import com.brabezo.u4t.kjk74kl27hrdu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareExcuteTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Offline it only says so; online, sharing to Facebook opens the share screen for it. */
    @Test
    fun facebookShareReachesFacebook() {
        assertEquals(app.getString(R.string.no_internet), ShareExcute(app).execushare("facebook"))
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        assertEquals("facebook分享", ShareExcute(app).execushare("facebook"))
        ShadowLooper.idleMainLooper()
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(kjk74kl27hrdu::class.java.name, screen.component?.className)
        assertEquals("facebook", screen.getStringExtra("gpath"))

        val share = Robolectric.buildActivity(kjk74kl27hrdu::class.java, screen).setup().get()
        assertNull(shadowOf(share).nextStartedActivity) // no Facebook app here: the screen only says so
        assertEquals("ad_about", ShareExcute(app).execushare("ad_about"))
        assertEquals("您没有该平台", ShareExcute(app).execushare("twitter"))
    }
}
