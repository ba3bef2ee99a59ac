package com.galtenor.kxqp.util

import android.app.Application
import android.content.Intent
import android.net.Uri
import app.manage.AppEntry
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.platforms.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddDataBuildUtilTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = DataStore.init(app)

    private fun entry(pkg: String, letter: String = "A") =
        AppEntry(packageName = pkg, appName = pkg, iconSavePath = "", sort = AppEntry.SortInfo(letter))

    private fun cached(): List<AppEntry> {
        var list: List<AppEntry>? = null
        AddDataBuildUtil.preCache(app, AddDataBuildUtil.AllAppInfoCallback { list = it })
        waitFor { list != null }
        return list!!
    }

    /** The hot part of the add page: installed apps on the hot list, in hot-list order, marked local. */
    @Test
    fun recommendedAppsAreTheInstalledHotApps() {
        val installed = listOf(entry("com.instagram.android"), entry("com.test.plain"), entry("com.whatsapp"))
        val hot = AddDataBuildUtil.getRecommendedAppInfos(app, installed)
        assertEquals(listOf("com.whatsapp", "com.instagram.android"), hot.map { it.packageName })
        assertTrue(hot.all { it.isLocal() })
    }

    @Test
    fun groupHeadsMarkTheEdgesOfEachLetterWithHashLast() {
        val list = AddDataBuildUtil.markGroupHeads(mutableListOf(entry("b", "B"), entry("hash", "#"), entry("a1", "A"), entry("a2", "A")))
        assertEquals(listOf("A", "A", "B", "#"), list.map { it.sort.sortLetter })
        assertEquals(listOf(true, false, true, true), list.map { it.sort.first })
        assertEquals(listOf(false, true, true, true), list.map { it.sort.last })
    }

    /** The package receiver keeps the list in step with installs and removals and tells the add page. */
    @Test
    fun packageReceiverFollowsInstallsAndRemovals() {
        AddDataBuildUtil.refreshCacheIfNeeded(app)
        app.installApp("com.test.rcv", "Receiver app")
        waitFor { cached().any { it.packageName == "com.test.rcv" } }

        shadowOf(app.packageManager).deletePackage("com.test.rcv")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.test.rcv")))
        waitFor { cached().none { it.packageName == "com.test.rcv" } }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "${app.packageName}.add_game_update_view" })
    }
}
