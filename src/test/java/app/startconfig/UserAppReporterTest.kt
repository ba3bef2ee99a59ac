package app.startconfig

import android.app.Application
import appserver.AppServer
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.util.StartAppConfigStore
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import prefs.SharedPrefsUtil

/** The start config that follows an add (AddGameActivity): what stays of the usage record. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserAppReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer()

    @Before
    fun setUp() {
        DataStore.init(app)
        server.start(0)
        System.setProperty("app.server.url", server.url())
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    private fun item(pkg: String, version: Int, count: Int) = """{"packageName":"$pkg","version":$version,"rule":{"count":$count}}"""

    @Test
    fun usageOfAChangedOrDroppedPackageIsForgotten() {
        server.config.add("data", JsonParser.parseString("[${item("a", 2, 5)},${item("b", 1, 7)}]"))
        SharedPrefsUtil.putString(app, "global_config_from_server", "start_app_config_used",
            """{"data":[${item("a", 1, 3)},${item("b", 1, 4)},${item("c", 1, 1)}]}""")

        UserAppReporter.fetchStartAppConfig(app, "com.test.added")
        waitFor { StartAppConfigStore.getUsedConfig(app).data.size == 1 }
        // a's version changed and c is no longer served; b keeps its count
        val kept = StartAppConfigStore.getUsedConfig(app).data.single()
        assertEquals("b", kept.packageName)
        assertEquals(4, kept.rule.count)
    }
}
