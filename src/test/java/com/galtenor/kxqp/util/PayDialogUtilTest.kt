package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Application
import android.widget.TextView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PayDialogUtilTest {
    @Test
    fun freeTrialDialogShowsThePlaceholderPriceInItsBottomHint() {
        val app = RuntimeEnvironment.getApplication()
        DataStore.init(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PayDialogUtil.showPayDialogOfType(activity, 13)
        ShadowLooper.idleMainLooper()

        val hint = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_bottom_hint).text.toString()
        assertEquals(app.getString(R.string.mothly_free_pay_dialog_bottom_hint, app.getString(R.string.default_price)), hint)
    }
}
