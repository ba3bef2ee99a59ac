package app.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.brabezo.home.grid.MainActivity
import com.brabezo.home.grid.grid
import com.brabezo.home.grid.launchHome
import com.brabezo.home.grid.makeClone
import com.brabezo.home.grid.tile
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import app.analytics.AppLauncher as CloneEngine

@RunWith(RobolectricTestRunner::class)
class AppIconPopupTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Long-presses the clone's tile and taps one entry of the menu that opens. */
    private fun MainActivity.menu(name: String, entry: Int) {
        grid().tile(name)!!.performLongClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(entry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Test
    fun deleteRemovesTheCloneFromTheGridAndTheEngine() {
        app.makeClone("com.test.alpha", "Alpha")
        val home = app.launchHome()
        home.menu("Alpha", R.id.item_pop_delete_relative)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_sure).performClick()
        idle()
        assertNull(home.grid().tile("Alpha"))
        assertFalse(CloneEngine.getInstance().isInstalled("com.test.alpha", 0))
    }

    @Test
    fun customizeRenamesTheCloneOnTheGrid() {
        app.makeClone("com.test.alpha", "Alpha")
        val home = app.launchHome()
        home.menu("Alpha", R.id.item_pop_custom_relative)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.pop_name_edit).setText("Renamed")
        dialog.findViewById<View>(R.id.pop_sure_but).performClick()
        idle()
        assertNotNull(home.grid().tile("Renamed"))
        assertNull(home.grid().tile("Alpha"))
    }

    @Test
    fun createShortcutSendsTheLauncherRequest() {
        // the device's home screen, which takes the request
        val home = ComponentName("com.test.launcher", "com.test.launcher.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        app.makeClone("com.test.alpha", "Alpha")
        app.launchHome().menu("Alpha", R.id.item_pop_icon_relative)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pop_sure_but).performClick()
        idle()
        val request = shadowOf(app).broadcastIntents.last { it.action == "com.android.launcher.action.INSTALL_SHORTCUT" }
        assertEquals("Alpha", request.getStringExtra("android.intent.extra.shortcut.NAME"))
    }
}
