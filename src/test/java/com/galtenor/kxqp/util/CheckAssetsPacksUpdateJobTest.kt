package com.galtenor.kxqp.util

import com.galtenor.kxqp.platforms.setOnline
import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import appserver.AppServer
import gamelaunch.ObbConfigState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The asset-pack check before a launch, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class CheckAssetsPacksUpdateJobTest {
    private val server = AppServer()
    private lateinit var activity: Activity
    private val pkg = "com.game.example"
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        server.start(0)
        System.setProperty("app.server.url", server.url())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = 42 })
    }

    @After
    fun tearDown() {
        System.clearProperty("app.server.url")
        server.stop()
    }

    private fun check(updated: Boolean) = runBlocking {
        checkAssetsPacksUpdateJob(activity, pkg, { calls += "next" }, 1,
            ObbConfigState(ObbConfigState.AppInfo(activity, pkg), MutableStateFlow(updated))) { calls += "failed" }
    }

    @Test
    fun newPackIsDownloadedOnceThenTheLaunchGoesOnWithoutAsking() {
        activity.setOnline(true)
        server.files["pack-1.bin"] = ByteArray(300) { it.toByte() }
        server.assetVersions[pkg] = "v7"
        server.assetFiles[pkg] = listOf("pack-1.bin")

        check(updated = false)
        repeat(100) { if (calls.isEmpty()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }

        assertEquals(listOf("next"), calls)
        assertEquals(activity.getString(com.galtenor.kxqp.top.R.string.processing_complete), ShadowToast.getTextOfLatestToast())
        val dir = File(AssetPacksUtil.getAssetPacksPath(activity, 1, pkg))
        assertEquals(300L, File(dir, "pack-1.bin").length())
        assertEquals(AssetPacksUtil.LocalAssetPacksInfo(1, 42, "v7"), AssetPacksUtil.getLocalAssetPacksInfoMap(activity)[pkg]!!.single())

        // this version's pack is in place: with the resources marked checked, the server is not asked again
        server.stop()
        activity.setOnline(false)
        check(updated = true)
        assertEquals(listOf("next", "next"), calls)
    }

    @Test
    fun withoutNetworkTheLaunchFails() {
        activity.setOnline(false)

        check(updated = false)

        assertEquals(listOf("failed"), calls)
        assertEquals(activity.getString(com.galtenor.kxqp.top.R.string.obb_download_fetch_config_error_network), ShadowToast.getTextOfLatestToast())
    }
}
