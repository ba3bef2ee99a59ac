package app.network

import org.robolectric.RuntimeEnvironment
import appserver.AppServer
import callback.LoginCallback
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.RewardGetVipBean
import com.galtenor.kxqp.pay.util.ProductConfigUtil
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.ads.util.NewAdConfigUtil
import com.google.gson.JsonParser
import com.galtenor.kxqp.util.ConfigManager
import com.galtenor.kxqp.util.LocalVipUtil
import com.galtenor.kxqp.util.VipRights
import com.galtenor.kxqp.util.ZMLoginNetUtil
import com.galtenor.kxqp.util.ReportConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's server jobs against the replacement server (stubs/server), and with it down. */
@RunWith(RobolectricTestRunner::class)
class AppServerJobsTest {
    private val server = AppServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start(0)
        System.setProperty("app.server.url", server.url())
        // the server keeps a user's state under the device-user header, whose install id the Application's start sets
        await { DataStore.statisticsId.value.isNotEmpty() }
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    /** Start-up: the config reaches the listener the Application sets; with the server down the saved one does. */
    @Test
    fun startUpConfigComesFromTheServerThenFromTheSavedCopy() {
        server.config.addProperty("report_interval", 60)
        ConfigManager.setListener { ReportConfig.applyConfig(it); done.countDown() }
        initConfig()
        assertEquals(60L, ReportConfig.reportIntervalSeconds)

        server.stop()
        server.config.addProperty("report_interval", 5)
        initConfig()
        assertEquals(60L, ReportConfig.reportIntervalSeconds)
    }

    private lateinit var done: CountDownLatch
    private fun initConfig() {
        done = CountDownLatch(1)
        ConfigManager.init(app)
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }

    /** Sign-in (ZMLoginNetUtil) makes the account; deletion (AccountDeletionActivity's call) removes it. */
    @Test
    fun accountDeletionRemovesTheAccount() = runBlocking {
        val signedIn = CountDownLatch(1)
        ZMLoginNetUtil.zmLogin(app, "user@mail.example", "tok-1", object : LoginCallback {
            override fun onComplete() = signedIn.countDown()
        })
        assertTrue(signedIn.await(20, TimeUnit.SECONDS))
        assertTrue(server.accounts.containsKey("user@mail.example"))

        val account = JSONObject().put("gmail", "user@mail.example").put("purchaseToken", "tok-1")
        assertTrue(ApiClient.secureService.logout(account).isSuccess())
        assertFalse(server.accounts.containsKey("user@mail.example"))
        assertFalse(ApiClient.secureService.logout(account).isSuccess())

        server.stop()
        assertThrows(IOException::class.java) { runBlocking { ApiClient.secureService.logout(account) } }
        Unit
    }

    /** Rewards: a watched video (RewardUtil's report) buys VIP rights through LocalVipUtil's exchange. */
    @Test
    fun watchedVideosExchangeForVipRights() {
        runBlocking {
            val api = ApiClient.primaryService
            val event = JSONObject().put("event_id", api.queryVideoConf(JSONObject()).data.eventId)
            assertEquals(1, api.reportVideoDone(event).data.status)
            assertEquals(1, api.exchangeVideoNum(event).data.status)
            assertEquals(0, api.reportVideoDone(JSONObject().put("event_id", "ended")).data.status)
        }
        assertEquals("ok", exchange())
        assertEquals(15, VipRights.getLocalVipStatus(app)) // vip, no ads, multi-open, secret zone
        assertEquals("failed 3", exchange()) // the one video is spent

        server.stop()
        assertEquals("failed 3", exchange())
    }

    private fun exchange(): String {
        val result = LinkedBlockingQueue<String>()
        LocalVipUtil.exchangeLocalVipFromReward(app, RewardGetVipBean(86400, 1), { result.add("ok") }, { result.add("failed $it") })
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    /** VIP prices: ProductConfigUtil's query (sent as a form) caches the group the server keeps for this install. */
    @Test
    fun vipPriceGroupIsQueriedAndCached() {
        DataStore.installId().set("install-7")
        ProductConfigUtil.queryProductConfig(app)
        // prices of an earlier start may be cached: wait for this install's group
        await { server.priceGroupOf["install-7"]?.let { ProductConfigUtil.getProductResponse()?.versionCode == "v1-$it" } == true }
        val group = server.priceGroupOf.getValue("install-7")

        // server down: the cached prices stay
        server.stop()
        server.priceVersion = "v2"
        ProductConfigUtil.queryProductConfig(app)
        Thread.sleep(500)
        assertEquals("v1-$group", ProductConfigUtil.getProductResponse()!!.versionCode)
    }

    /** Start-up's ad call: each place gets the platforms the app supports; house ads come from the server's state. */
    @Test
    fun adPlacesAndHouseAdsComeFromTheServer() {
        NewAdConfigUtil.fetchAdConfig(app)
        await { AdManager.getPlatforms(app, 9) == listOf(9, 102) }
        server.activityAds.add(JsonParser.parseString("""{"name":"Game","game_id":7,"type":3,"image_url":"http://img"}""").asJsonObject)
        server.splashAds[8] = listOf(JsonParser.parseString("""{"gameId":3,"imageUrl":"http://img"}""").asJsonObject)
        runBlocking {
            val api = ApiClient.primaryService
            assertEquals(7, api.queryActivity().data.single().gameId)
            assertEquals(3, api.querySplashAd(JSONObject().put("place_id", 8)).data.single().gameId)
            assertTrue(api.querySplashAd(JSONObject().put("place_id", 1)).data.isEmpty())
        }
    }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}
