package app.network

import org.robolectric.RuntimeEnvironment
import appserver.AppServer
import com.galtenor.kxqp.util.ConfigManager
import com.galtenor.kxqp.util.ReportConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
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

    /** Account deletion (AccountDeletionActivity's call): the account is gone afterwards. */
    @Test
    fun accountDeletionRemovesTheAccount() = runBlocking {
        val account = JSONObject().put("gmail", "user@mail.example").put("purchaseToken", "tok-1")
        assertTrue(ApiClient.secureService.login(account).isSuccess())
        assertTrue(server.accounts.containsKey("user@mail.example"))

        assertTrue(ApiClient.secureService.logout(account).isSuccess())
        assertFalse(server.accounts.containsKey("user@mail.example"))
        assertFalse(ApiClient.secureService.logout(account).isSuccess())

        server.stop()
        assertThrows(IOException::class.java) { runBlocking { ApiClient.secureService.logout(account) } }
        Unit
    }

    /** Rewards (RewardUtil / LocalVipUtil calls): watched videos buy VIP time by the server's rules. */
    @Test
    fun watchedVideosExchangeForVipTime() = runBlocking {
        val api = ApiClient.primaryService
        val event = JSONObject().put("event_id", api.queryVideoConf(JSONObject()).data.eventId)
        assertEquals(1, api.reportVideoDone(event).data.status)
        assertEquals(1, api.exchangeVideoNum(event).data.status)

        val exchange = JSONObject().put("action", 2).put("reward", JSONObject())
        val vip = api.exchangeVideo(exchange)
        assertTrue(vip.isSuccess() && vip.data.rights!!.vip!!.isEnabled)
        // the one video is spent; a second exchange is refused
        assertEquals(2, api.exchangeVideo(exchange).code)
        assertEquals(0, api.reportVideoDone(JSONObject().put("event_id", "ended")).data.status)

        server.stop()
        assertThrows(IOException::class.java) { runBlocking { api.exchangeVideo(exchange) } }
        Unit
    }

    /** VIP prices (ProductConfigUtil's call, form-encoded): one install id keeps its price group. */
    @Test
    fun vipPriceGroupIsQueriedAsAForm() = runBlocking {
        val query = JSONObject().put("is_new", true).put("install_id", "install-7")
        val first = ApiClient.cacheService.queryVipPriceGroup(query)
        assertTrue(first.isSuccess() && first.data.isImmediate && first.data.groupResponse != null)
        assertEquals(first.data, ApiClient.cacheService.queryVipPriceGroup(query).data)
        assertFalse(ApiClient.cacheService.queryVipPriceGroup(JSONObject()).isSuccess())

        server.stop()
        assertThrows(IOException::class.java) { runBlocking { ApiClient.cacheService.queryVipPriceGroup(query) } }
        Unit
    }
}
