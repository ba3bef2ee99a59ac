package app.network

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import appserver.AppServer
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.ZendeskSwitch
import com.galtenor.kxqp.util.FileUploadUtil
import com.galtenor.kxqp.util.FunctionSwitchUtil
import com.galtenor.kxqp.util.IpApiUtil
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.ObbUtil
import com.galtenor.kxqp.util.VmFileUtil
import com.galtenor.kxqp.util.VmUpdateUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import gamelaunch.ObbConfigState
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import prefs.SharedPrefsUtil
import vmversion.AppVersionUtils

/** The network helpers the server jobs rest on, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ServerHelpersTest {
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

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun functionSwitchesAreSavedAndRolled() {
        FunctionSwitchUtil.requestFunctionSwitch(app)
        await("switches saved") { SharedPrefsUtil.getString(app, "function_switch", "function_switch_json", "").isNotEmpty() }
        assertTrue(FunctionSwitchUtil.isFunctionOn(app, ZendeskSwitch::class.java))
        // zendesk is on for 100% of devices: the local flag is set
        assertTrue(FunctionSwitchUtil.isSwitchSpEnabled(app, ZendeskSwitch::class.java))
    }

    @Test
    fun ipCountryComesFromTheServersListThenTheStampLimitsRetries() {
        server.country = "DE"
        NetworkHelper.getInstance().startMonitoring(app)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        IpApiUtil.checkUpdateIpCountry(app)
        await("country") { DataStore.ipCountryPref().value.isNotEmpty() }
        assertEquals("DE", DataStore.ipCountryPref().value)
        assertEquals("127.0.0.1", DataStore.ipPref().value)

        // every source failing (server down) stamps the day so it is not asked again today
        DataStore.ipCountryPref().setValue("")
        server.stop()
        IpApiUtil.checkUpdateIpCountry(app)
        await("stamp") { SharedPrefsUtil.getLong(app, "ip_config", "ip_country_last_time", 0) > 0 }
        assertEquals("", DataStore.ipCountryPref().value)
    }

    @Test
    fun anrUploadDeletesTheFileOnlyWhenTheServerTookIt() {
        val file = File(app.filesDir, "anr.txt").apply { writeText("trace") }
        val ok = CountDownLatch(1)
        FileUploadUtil.uploadAnrFile(file.path, { ok.countDown() })
        assertTrue(ok.await(20, TimeUnit.SECONDS))
        assertFalse(file.exists())
        assertEquals(1, server.uploads.size)

        server.stop()
        file.writeText("trace")
        val failed = CountDownLatch(1)
        FileUploadUtil.uploadAnrFile(file.path, {}, { failed.countDown() })
        assertTrue(failed.await(20, TimeUnit.SECONDS))
        assertTrue(file.exists())
    }

    @Test
    fun anOrderIsValidOnlyOnceTheStoreReportedItPaid() = runBlocking {
        val body = JSONObject().put("purchase", JSONObject().put("purchaseToken", "tok-9").put("productId", "vip_month"))
        assertEquals(0, ApiClient.secureService.checkOrder(body).code)
        val expires = System.currentTimeMillis() + 86_400_000
        server.addPaidOrder("tok-9", "vip_month", 1, expires)
        assertEquals(1, ApiClient.secureService.checkOrder(body).code)
        // login now reports the VIP bought with that token, its expiry in seconds as the app reads it
        val login = ApiClient.secureService.login(JSONObject().put("gmail", "a@mail.example").put("purchaseToken", "tok-9"))
        assertEquals(1, login.data.status)
        assertEquals(expires / 1000, login.data.exTime)
    }

    @Test
    fun obbIsDownloadedInPartsAndMergedBeforeTheLaunchGoesOn() {
        server.putObb("com.game", "main", 2, byteArrayOf(1, 2, 3), byteArrayOf(4, 5))
        ObbUtil.init(app)
        await("obb list") { SharedPrefsUtil.getString(app, "obb_config", "obb_list", "").contains("com.game") }
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric gives no obb directory: the app's screen with one
        val activity = object : ContextWrapper(screen) { override fun getObbDir() = File(screen.filesDir, "obb") }
        var launched = 0
        val state = ObbConfigState(ObbConfigState.AppInfo(activity, "com.game"))
        ObbUtil.checkObbUpdate(activity, state, { launched++ }, {})
        await("size dialog") { shadowOf(Looper.getMainLooper()).idle(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("launch goes on") { shadowOf(Looper.getMainLooper()).idle(); launched == 1 }
        val obb = File(activity.obbDir, "gameplugins/com.game/main.2.com.game.obb")
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), obb.readBytes())

        // up to date: nothing to download; server down: no answer, the launch goes on as well
        ObbUtil.checkObbUpdate(activity, state, { launched++ }, {})
        await("up to date") { launched == 2 }
        server.stop()
        ObbUtil.checkObbUpdate(activity, state, { launched++ }, {})
        await("server down") { launched == 3 }
    }

    @Test
    fun newerVmIsDownloadedCheckedAndRecorded() {
        server.vmVersionCode = AppVersionUtils.getCurrentVmVersion(app) + 1
        server.files["zmxnen.jar"] = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1); it.closeEntry() }
        }.toByteArray()
        VmUpdateUtil.checkVmUpdate(app)
        await("vm version saved") { AppVersionUtils.getSavedVmVersion(app) == server.vmVersionCode }
        assertTrue(VmFileUtil.isValid(VmFileUtil.getVmFile(app)))
    }
}
