package com.galtenor.kxqp.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored launcher-shortcut priority list ("pkg:priority:topFlag" joined by ";"). */
@RunWith(RobolectricTestRunner::class)
class ClonedAppUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("shortcutinfo", Context.MODE_PRIVATE)
    private val key = "pref_key_shortcut_game_list_priority"

    private fun update(stored: String?, pkg: String?, opcode: Int): String? {
        prefs.edit().putString(key, stored).commit()
        ClonedAppUtils.updateShortcutPriority(app, pkg, opcode)
        return prefs.getString(key, null)
    }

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
    fun clearingTheTopFlagWritesOnlyWhenItWasSet() {
        assertEquals("a:0:0;b:1:1", update("a:0:1;bad;b:1:1", "a", 3))
        // not set: the stored text stays as it was, malformed entry and all
        assertEquals("a:0:0;bad;b:1:1", update("a:0:0;bad;b:1:1", "a", 3))
        // no package, or an unknown opcode, changes nothing
        assertEquals("a:0:1", update("a:0:1", "", 1))
        assertEquals("a:0:1", update("a:0:1", "a", 9))
    }
}
