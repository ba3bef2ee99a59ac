package com.galtenor.kxqp.ui

import android.app.Application
import android.view.View
import android.widget.TextView
import app.spconfig.SpConfigRepository
import com.app.client.helper.account.AccountManager
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.VipUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The reward page: a signed-in user taps "watch", no network fills a rewarded video. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaRewardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val paths = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        DataStore.init(app)
        DialogUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        SpConfigRepository.saveGmailAccount(app, "user@mail.example", "User")
        AccountManager.resetCache(app)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths += request.requestUrl!!.encodedPath
                return MockResponse().setBody(
                    """{"code":1,"data":{"isLegal":false,"showIcon":true,"user":{"exchangeTime":0,"leftWatchNum":3,"leftExchangeNum":0},
                    "config":{"limitTime":1,"videoCountPreReward":3,"videoMaxCount":5,"vipTimeStr":"24","vipMaxTimeStr":"72"}}}"""
                )
            }
        }
        server.start()
        System.setProperty("app.server.url", server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.shutdown()
    }

    @Test
    fun watchWithNoFillTellsNoVideoAndGrantsNothing() {
        val page = Robolectric.buildActivity(MaRewardActivity::class.java).setup().get()
        val left = page.findViewById<TextView>(R.id.tv_left_times)
        repeat(200) { if (left.text.isEmpty()) { ShadowLooper.idleMainLooper(); Thread.sleep(25) } }
        assertEquals(app.getString(R.string.reward_times), left.text.toString())

        page.findViewById<View>(R.id.iv_watch_reward_video).performClick()
        ShadowLooper.idleMainLooper()
        assertNotEquals(app.getString(R.string.reward_failed_hint_no_fill), ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)

        assertEquals(app.getString(R.string.reward_failed_hint_no_fill), ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        assertFalse(VipUtils.isVip(app))
        assertEquals(listOf("/video/info"), paths.distinct())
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
