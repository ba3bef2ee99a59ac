package app.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.brabezo.home.grid.MainActivity
import com.brabezo.home.grid.grid
import com.brabezo.home.grid.launchHome
import com.brabezo.home.grid.makeClone
import com.brabezo.home.grid.tile
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.PriActivity
import download.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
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

    @Test
    fun moveEntryStartsMoveModeAndTheDroppedOrderStays() {
        listOf("Alpha", "Beta", "Gamma").forEach { app.makeClone("com.test.${it.lowercase()}", it) }
        val home = app.launchHome()
        home.menu("Alpha", R.id.item_pop_move_relative)
        // the home is told at once: every clone shows the move hint
        assertEquals(View.VISIBLE, home.grid().tile("Beta")!!.findViewById<View>(R.id.edit_item).visibility)

        // Alpha dragged onto Gamma and dropped, through the grid's drag helper
        val grid = home.grid()
        val drag = ReflectionHelpers.getField<ItemTouchHelper.Callback>(
            (0 until grid.itemDecorationCount).map(grid::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().single(), "mCallback")
        fun holder(name: String) = grid.getChildViewHolder(grid.tile(name)!!)
        assertTrue(drag.onMove(grid, holder("Alpha"), holder("Gamma")))
        drag.clearView(grid, holder("Alpha"))
        // the order is the clone list's: the next reload keeps it
        home.onWindowFocusChanged(true)
        idle()
        assertEquals(listOf("Beta", "Gamma", "Alpha"), DownloadManager.getInstance(app).getMDownloadedAppList(-1, 0).map { it.appName })
        assertEquals(View.GONE, home.grid().tile("Beta")!!.findViewById<View>(R.id.edit_item).visibility)
    }

    @Test
    fun longPressInThePrivateSpaceOpensItsMenu() {
        app.makeClone("com.test.secret", "Secret")
        PriActivity.moveToPrivateSpace(app, DownloadManager.getInstance(app).queryAppInfo(0, "com.test.secret")!!)
        val space = Robolectric.buildActivity(PriActivity::class.java).setup().get()
        val grid = (space.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        grid.tile("Secret")!!.performLongClick()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        // a private clone's menu: update and delete
        assertEquals(View.VISIBLE, popup.contentView.findViewById<View>(R.id.rl_item_pop_update).visibility)
        assertEquals(View.GONE, popup.contentView.findViewById<View>(R.id.item_pop_move_relative).visibility)
    }
}
