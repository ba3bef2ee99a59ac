package com.galtenor.kxqp.ui

import com.galtenor.kxqp.platforms.waitFor
import android.app.Application
import android.view.View
import android.widget.TextView
import app.spconfig.SpConfigRepository
import com.app.client.helper.account.AccountManager
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.VipUtils
import appserver.AppServer
import app.network.ApiClient
import com.galtenor.kxqp.util.RewardUtil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import prefs.SharedPrefsUtil
import java.util.concurrent.TimeUnit

/** The reward page, against the replacement server: a signed-in user taps "watch", no network fills a rewarded video. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaRewardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer()

    @Before
    fun setUp() {
        DataStore.init(app)
        DialogUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        SpConfigRepository.saveGmailAccount(app, "user@mail.example", "User")
        AccountManager.resetCache(app)
        server.dailyVideoLimit = 3
        server.start(0)
        System.setProperty("app.server.url", server.url())
        // the reward config, as the start pulls it once privacy is agreed
        RewardUtil.pullConfig(app)
        repeat(400) { if ("/video/conf" !in server.paths || RewardUtil.getRuleInfo(app).eventId != server.eventId) Thread.sleep(50) }
        assertTrue(RewardUtil.isRewardAvailable(app, 1)) // place 1 has its title and description
        server.paths.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    @Test
    fun watchWithNoFillTellsNoVideoAndGrantsNothing() {
        val page = Robolectric.buildActivity(MaRewardActivity::class.java).setup().get()
        val left = page.findViewById<TextView>(R.id.tv_left_times)
        waitFor { left.text.isNotEmpty() }
        assertEquals(app.getString(R.string.reward_times, 3), left.text.toString())
        assertEquals(app.getString(R.string.reward_times, 0), page.findViewById<TextView>(R.id.tv_watch_times).text.toString())
        assertEquals(app.getString(R.string.reward_regulations_content, 3, "24", 1, "72"),
            page.findViewById<TextView>(R.id.tv_reward_regutions_content).text.toString())

        page.findViewById<View>(R.id.iv_watch_reward_video).performClick()
        ShadowLooper.idleMainLooper()
        assertNotEquals(app.getString(R.string.reward_failed_hint_no_fill), ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)

        assertEquals(app.getString(R.string.reward_failed_hint_no_fill), ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        assertFalse(VipUtils.isVip(app))
        assertEquals(listOf("/video/info"), server.paths.distinct())
    }

    @Test
    fun watchWithAStoredPlatformThatHasNoAdNetworkTellsNoVideo() {
        SharedPrefsUtil.putInt(app, "admob_award", "reward_platform", 0)
        val page = Robolectric.buildActivity(MaRewardActivity::class.java).setup().get()
        waitFor { page.findViewById<TextView>(R.id.tv_left_times).text.isNotEmpty() }

        page.findViewById<View>(R.id.iv_watch_reward_video).performClick()
        assertEquals(app.getString(R.string.reward_failed_hint_no_fill), ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
    }

    @Test
    fun exchangingThreeBankedVideosShowsTheHoursTheServerGranted() {
        runBlocking { repeat(3) { ApiClient.primaryService.reportVideoDone(JSONObject().put("event_id", server.eventId)) } }
        val page = Robolectric.buildActivity(MaRewardActivity::class.java).setup().get()
        val banked = page.findViewById<TextView>(R.id.tv_watch_times)
        waitFor { banked.text.toString() == app.getString(R.string.reward_times, 3) }

        page.findViewById<View>(R.id.btn_receive).performClick()
        val granted = app.getString(R.string.reward_dialog_congratulation_content1, "", "72")
        val shown = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_content)?.text?.toString() }
        waitFor { shown() == granted }
        assertEquals(granted, shown())
    }

    @Test
    fun signedOutUserIsSentToGoogleSignInWhichTheManifestDeclares() {
        SpConfigRepository.saveGmailAccount(app, "", "")
        AccountManager.resetCache(app)
        Robolectric.buildActivity(MaRewardActivity::class.java).setup()
        Robolectric.buildActivity(ForResultActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val signIn = shadowOf(app).nextStartedActivity
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            app.packageManager.resolveActivity(signIn, 0)!!.activityInfo.name)
    }
}
