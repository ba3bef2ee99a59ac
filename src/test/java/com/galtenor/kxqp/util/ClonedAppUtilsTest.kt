package com.galtenor.kxqp.util

import android.content.Context
import android.os.Looper
import android.view.View
import com.brabezo.home.grid.AppGridAdapter
import com.brabezo.home.grid.grid
import com.brabezo.home.grid.launchHome
import com.brabezo.home.grid.makeClone
import com.galtenor.kxqp.platforms.waitFor
import com.galtenor.kxqp.top.R
import download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import app.analytics.AppLauncher as CloneEngine

@RunWith(RobolectricTestRunner::class)
class ClonedAppUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE)
    private val key = "pref_key_shortcut_game_list_priority"

    /** The stored launcher-shortcut priority list ("pkg:priority:topFlag" joined by ";") after one update. */
    private fun update(stored: String?, pkg: String?, opcode: Int): String? {
        prefs.edit().putString(key, stored).commit()
        ClonedAppUtils.updateShortcutPriority(app, pkg, opcode)
        return prefs.getString(key, null)
    }

    private fun listed() = DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).map { it.packageName }

    @Test
    fun raisingPutsThePackageFirstAndRenumbersTheRest() {
        assertEquals("b:0:1;a:1:1", update("a:0:1;b:1:0", "b", 1))
        assertEquals("c:0:1;a:1:1;b:2:0", update("a:0:1;b:1:0", "c", 1))
        assertEquals("a:0:1", update(null, "a", 1))
    }

    @Test
    fun deletingDropsThePackageAndRenumbersFromZero() {
        assertEquals("a:0:1", update("b:0:1;a:1:1", "b", 2))
        // malformed entries are left out
        assertEquals("a:0:1;c:1:0", update("a:3:1;bad;c:7:0", "x", 2))
    }

    @Test
    fun entriesAfterThePackageKeepTheirOrder() {
        assertEquals("b:0:1;c:1:0;a:2:0", update("a:1:0;b:2:0;c:0:0", "b", 1))
        assertEquals("c:0:0;a:1:0", update("a:1:0;b:2:0;c:0:0", "b", 2))
    }

    @Test
    fun clearingTheTopFlagWritesOnlyWhenItWasSet() {
        assertEquals("a:0:0;b:1:1", update("a:0:1;bad;b:1:1", "a", 3))
        // not set: the stored text stays as it was, malformed entry and all
        assertEquals("a:0:0;bad;b:1:1", update("a:0:0;bad;b:1:1", "a", 3))
        // no package, or an unknown opcode, changes nothing
        assertEquals("a:0:1", update("a:0:1", "", 1))
        assertEquals("a:0:1", update("a:0:1", "a", 9))
    }

    @Test
    fun deletingACloneDropsItsListEntryEngineRecordAndPlugins() {
        app.makeClone("com.test.keep", "Keep")
        app.makeClone("com.test.drop", "Drop")
        val plugins = File(app.applicationInfo.dataDir, "gameplugins/com.test.drop").apply { mkdirs() }
        val dex = File(plugins, "classes.dex").apply { writeText("dex") }
        prefs.edit().putString(key, "${DownloadManager.getInstance(app).getApp(0, "com.test.drop")!!.gameId}:0:1").commit()

        ClonedAppUtils.deleteClonedApp(app, DownloadManager.getInstance(app).getApp(0, "com.test.drop")!!)

        assertEquals(listOf("com.test.keep"), listed())
        assertFalse(CloneEngine.getInstance().isInstalled("com.test.drop", 0))
        assertTrue(CloneEngine.getInstance().isInstalled("com.test.keep", 0))
        assertEquals("", prefs.getString(key, null))
        // the plugin files go on an IO thread
        waitFor { !dex.exists() }
    }

    @Test
    fun confirmedDeletesAreKeptAsAHistory() {
        app.makeClone("com.test.one", "One")
        app.makeClone("com.test.two", "Two")
        val adapter = app.launchHome().grid().adapter as AppGridAdapter
        for (pkg in listOf("com.test.one", "com.test.two")) {
            adapter.onAppSelected(adapter.getAppList().first { it.packageName == pkg })
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_sure).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("com.test.one :com.test.two", app.getSharedPreferences("deleRomm", 0).getString("delepak", ""))
        assertTrue(listed().isEmpty())
    }
}
