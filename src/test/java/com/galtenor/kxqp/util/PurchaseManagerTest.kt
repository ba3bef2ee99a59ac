package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Application
import android.view.View
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.ui.AccountDeletionActivity
import org.robolectric.RuntimeEnvironment
import app.spconfig.SpConfigRepository
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import prefs.SharedPrefsUtil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storeFindingNoSubscriptionTakesVipAwayAndAsksToPayAgain() {
        DataStore.init(app)
        SpConfigRepository.saveGoogleVipType(app, 3)
        SpConfigRepository.saveSubscriptionToken(app, "token-0")
        SharedPrefsUtil.putLong(app, "pay_config", "last_request_login_time", System.currentTimeMillis())
        assertTrue(VipUtils.isVip(app))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PurchaseManager.checkPurchaseExpiry(activity)
        ShadowLooper.idleMainLooper()

        assertFalse(VipUtils.isVip(app))
        assertEquals(9, SequenceCounter.getCounterA())
        val payDialog = ShadowDialog.getLatestDialog()
        assertTrue(payDialog.isShowing)
        assertEquals(View.VISIBLE, payDialog.findViewById<View>(R.id.tv_hint).visibility)
    }

    @Test
    fun accountPageGoesHomeWhenItsSubscriptionIsGoneOnReturn() {
        DataStore.init(app)
        val page = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(page.get()).nextStartedActivity)

        // the subscription manager cancels it; the store no longer finds it when the page shows again
        SpConfigRepository.saveSubscriptionToken(app, "token-0")
        page.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(page.get()).nextStartedActivity.component!!.className)
    }
}
