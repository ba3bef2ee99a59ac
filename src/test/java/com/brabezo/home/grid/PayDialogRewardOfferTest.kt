package com.brabezo.home.grid

import android.os.Looper
import android.view.View
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.PayDialogUtil
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** On the home screen, closing the VIP pay dialog unpaid leads to the reward-video offer. */
@RunWith(RobolectricTestRunner::class)
class PayDialogRewardOfferTest {
    @Test
    fun closingThePayDialogOffersTheRewardVideo() {
        DataStore.ensureInitialized()
        DataStore.abGroups.setValue(setOf("fq1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        PayDialogUtil.showPayDialogOfType(activity, 15)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_close).performClick()

        var offer: View? = null
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            offer = ShadowDialog.getLatestDialog()?.findViewById(R.id.tv_watch_video)
            if (offer != null) return@repeat
            Thread.sleep(50)
        }
        assertNotNull(offer)
    }
}
