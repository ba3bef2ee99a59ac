package com.galtenor.kxqp.ui

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.provider.Settings
import android.os.Looper
import com.app.client.helper.PermissionRequest
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The permission page: a request granted, one denied and one interrupted end in their callbacks. */
@RunWith(RobolectricTestRunner::class)
class PRActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val ended = ArrayList<String>()
    private val callback = object : PermissionRequest.Callback {
        override fun onNotRequired() { ended += "notRequired" }
        override fun onGranted() { ended += "granted" }
        override fun onDenied() { ended += "denied" }
        override fun onCancelled() { ended += "cancelled" }
        override fun onSkipped() { ended += "skipped" }
    }

    private fun open(builder: PermissionRequest.PermissionRequestBuilder) =
        Robolectric.buildActivity(PRActivity::class.java, PRActivity.createIntent(app, builder.callback(callback).build())).setup().get()

    private fun answer(activity: PRActivity, result: Int) {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(result))
    }

    @Test
    fun grantedAfterRationaleDeniedWithoutAndNothingToRequest() {
        val camera = PermissionRequest.PermissionRequestBuilder().permissions(Manifest.permission.CAMERA)
        // Rationale dialog, OK, then the user grants.
        val first = open(camera)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        answer(first, PackageManager.PERMISSION_GRANTED)
        assertTrue(first.isFinishing)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Asked at once (no rationale), and the user refuses.
        val second = open(camera.skipRationale(true))
        answer(second, PackageManager.PERMISSION_DENIED)
        assertTrue(second.isFinishing)

        // The system interrupts the request (empty results): no grant.
        val third = open(camera.skipRationale(true))
        third.onRequestPermissionsResult(1001, arrayOf(), intArrayOf())
        assertTrue(third.isFinishing)

        open(PermissionRequest.PermissionRequestBuilder())
        assertEquals(listOf("granted", "denied", "denied", "notRequired"), ended)
    }

    @Test
    fun aRefusalTheSystemNoLongerAsksAboutLeadsToTheSettingsPage() {
        val activity = open(PermissionRequest.PermissionRequestBuilder().permissions(Manifest.permission.CAMERA)
            .skipRationale(true).retryOnDenied(true))
        answer(activity, PackageManager.PERMISSION_DENIED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.permission_dialog_message2), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun aPageRecreatedDuringTheRequestStillAnswersTheCaller() {
        val request = PermissionRequest.PermissionRequestBuilder().permissions(Manifest.permission.CAMERA).skipRationale(true)
        val page = Robolectric.buildActivity(PRActivity::class.java, PRActivity.createIntent(app, request.callback(callback).build())).setup()
        page.recreate()
        // the system's answer to the first page's request reaches the new page
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.get().onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("granted"), ended)
    }
}
