package com.galtenor.kxqp.ui

import com.galtenor.kxqp.platforms.setOnline
import android.app.Application
import android.view.View
import android.widget.TextView
import app.spconfig.SpConfigRepository
import appserver.AppServer
import callback.LoginCallback
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ZMLoginNetUtil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountDeletionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer()
    private val gmail = "deleting@mail.example"

    private val vipEnds = System.currentTimeMillis() + 30 * 86_400_000L

    @Before
    fun setUp() {
        DataStore.init(app)
        server.start(0)
        System.setProperty("app.server.url", server.url())
        server.addPaidOrder("tok-del", "vip_month", 3, vipEnds)
        val signedIn = CountDownLatch(1)
        ZMLoginNetUtil.zmLogin(app, gmail, "tok-del", object : LoginCallback {
            override fun onComplete() = signedIn.countDown()
        })
        assertTrue(signedIn.await(20, TimeUnit.SECONDS))
        SpConfigRepository.saveGmailAccount(app, gmail, "User")
        SpConfigRepository.savePurchaseToken(app, "tok-del")
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    private fun confirmDeletion(): AccountDeletionActivity {
        val activity = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tv_account_deletion).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right).performClick()
        return activity
    }

    /** A VIP's page shows the day the VIP ends, as the login answered it. */
    @Test
    fun vipPageShowsTheExpiryDate() {
        SpConfigRepository.saveGoogleVipType(app, 3)
        val page = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
        val date = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(vipEnds))
        assertTrue(page.findViewById<TextView>(R.id.tv_status).text.contains(date))
    }

    /** Delete account -> confirm -> the server's logout removes the account, the app returns home. */
    @Test
    fun confirmedDeletionReachesTheServerAndGoesHome() {
        app.setOnline(true)
        val activity = confirmDeletion()
        var started: android.content.Intent? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            started = shadowOf(activity).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, started?.component?.className)
        assertFalse(server.accounts.containsKey(gmail))
        assertEquals(app.getString(R.string.account_deletion_success), ShadowToast.getTextOfLatestToast())
    }

    /** Offline: only the no-network toast; the server is not asked and no screen opens. */
    @Test
    fun offlineDeletionOnlySaysSo() {
        app.setOnline(false)
        val activity = confirmDeletion()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.obb_download_fetch_config_error_network), ShadowToast.getTextOfLatestToast())
        assertTrue(server.accounts.containsKey(gmail))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
