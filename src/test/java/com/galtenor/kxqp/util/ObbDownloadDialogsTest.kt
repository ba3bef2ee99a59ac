package com.galtenor.kxqp.util

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.galtenor.kxqp.model.ObbInfo
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The obb download's progress and error dialogs. */
@RunWith(RobolectricTestRunner::class)
class ObbDownloadDialogsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val info = ObbUtil.DownloadInfo("com.game.example", ObbInfo(totalSize = 200L * 1024 * 1024), null, {}, {})
    private val calls = mutableListOf<String>()

    @Test
    fun retryCallsAgainAndCancelEnds() {
        info.state.value = ObbUtil.DownloadState.DOWNLOAD_ERROR_NETWORK
        showRetryDialogCoroutine(activity, info, { calls += "retry" }, { calls += "dismiss" })
        val dialog = ShadowDialog.getLatestDialog()
        assertSame(dialog, ObbUtil.errorDialog)
        dialog.findViewById<TextView>(R.id.tv_right).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("retry"), calls)
        assertNull(ObbUtil.errorDialog)

        showRetryDialogCoroutine(activity, info, { calls += "retry" }, { calls += "dismiss" })
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_left).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("retry", "dismiss"), calls)
    }

    @Test
    fun progressFollowsTheDownloadUntilCancelled() {
        showProgressDialogCoroutine(activity, info) { calls += "cancel" }
        val dialog = ShadowDialog.getLatestDialog()
        val bar = dialog.findViewById<ProgressBar>(R.id.pb_obb_download)
        info.progress.value = 500
        ShadowLooper.idleMainLooper()
        assertEquals(500, bar.progress)

        dialog.cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("cancel"), calls)
        assertNull(ObbUtil.permissionDialog)
        // the dialog is closed: later progress no longer reaches it
        info.progress.value = 900
        ShadowLooper.idleMainLooper()
        assertEquals(500, bar.progress)
    }
}
