package com.galtenor.kxqp.ui

import com.galtenor.kxqp.platforms.waitFor
import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.booleanPreferencesKey
import app.prefs.VipStatusFlow
import appserver.AppServer
import billing.ProductRepository
import app.spconfig.SpConfigRepository
import com.android.billingclient.api.TestStore
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.ProductResponse
import com.galtenor.kxqp.pay.util.ProductConfigUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.VipUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewPayActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer()
    private val prices = mapOf(
        "com.galtenor.multiaccount.product.m1" to 3_990_000L,
        "com.galtenor.multiaccount.subs_q_16.99" to 9_990_000L,
        "com.galtenor.multiaccount.product.y1" to 29_990_000L,
    )

    @Before
    fun setUp() {
        DataStore.init(app)
        DialogUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        // no price group saved yet (an earlier test's may still be held): the catalog's skus
        ProductRepository.getInstance().save(ProductResponse())
        server.start(0)
        System.setProperty("app.server.url", server.url())
    }

    @After
    fun tearDown() {
        TestStore.reset()
        ProductRepository.getInstance().cacheProducts(emptyList())
        System.clearProperty("app.server.url")
        server.stop()
    }

    /** The home grid's way in: NewPayActivity.start(ctx, 22). */
    private fun openPayPage(): NewPayActivity {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewPayActivity.start(home, 22)
        val activity = Robolectric.buildActivity(NewPayActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun NewPayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun NewPayActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** Tapped after the last tap's fast-click window. */
    private fun View.tap() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun cachePrices() = app.getSharedPreferences("pay_config", 0).edit()
        .putString("price_month", "$3.99").putString("price_quarter", "$9.99").putString("price_year", "$29.99").commit()

    @Test
    fun payPageOffersMonthQuarterYearAtTheCachedPricesAndTheStandInStoreLeavesTheUserUnpaid() {
        cachePrices()
        val page = openPayPage()

        assertTrue(page.shown(R.id.rl_pay) && page.shown(R.id.btn_pay))
        assertEquals(listOf("$3.99", "$9.99", "$29.99"), listOf(R.id.tv_price_month, R.id.tv_price_quarter, R.id.tv_price_annual).map { page.text(it) })
        assertTrue(page.findViewById<View>(R.id.btn_pay).isEnabled)

        page.findViewById<View>(R.id.btn_pay).tap()

        assertEquals(app.getString(R.string.launch_billing_fail_hint), ShadowToast.getTextOfLatestToast())
        assertFalse(VipUtils.isVip(app))
        assertFalse(page.isFinishing)
    }

    @Test
    fun purchaseFlowCancelledByTheStoreKeepsTheVipGateShut() {
        TestStore.install(prices, false)
        val page = openPayPage()
        assertEquals(listOf("$3.99", "$9.99", "$29.99"), listOf(R.id.tv_price_month, R.id.tv_price_quarter, R.id.tv_price_annual).map { page.text(it) })
        assertEquals("-16%", page.text(R.id.tv_quarter_discount))

        page.findViewById<View>(R.id.rl_pay_root_annual).performClick()
        page.findViewById<View>(R.id.btn_pay).tap()

        assertFalse(VipUtils.isVip(app))
        assertFalse(VipUtils.isPrivacyAvailable(app))
        assertFalse(page.isFinishing)
        assertTrue(openPayPage().shown(R.id.btn_pay))
    }

    @Test
    fun paidPurchaseMakesTheUserVipAndOpensTheGate() {
        // the store's paid quarterly order, which the server checks and the signed-in account's login reports
        server.addPaidOrder("token-1", "com.galtenor.multiaccount.subs_q_16.99", 2, System.currentTimeMillis() + 86_400_000)
        SpConfigRepository.saveGmailAccount(app, "user@mail.example", "User")
        TestStore.install(prices, true)
        val page = openPayPage()

        page.findViewById<View>(R.id.rl_pay_root_quarter).performClick()
        page.findViewById<View>(R.id.btn_pay).tap()

        assertTrue(VipUtils.isVip(app))
        assertTrue(VipUtils.isPrivacyAvailable(app))
        assertTrue(page.isFinishing)
        waitFor { SpConfigRepository.getVipStatus(app) == 2 }
        assertEquals(listOf("/checkorder", "/login"), server.paths.filter { it == "/checkorder" || it == "/login" }.take(2))
        val vipPage = openPayPage()
        assertFalse(vipPage.shown(R.id.rl_pay) || vipPage.shown(R.id.btn_pay))
        assertTrue(vipPage.text(R.id.tv_pay_tip).contains(app.getString(R.string.quarter)))
    }

    @Test
    fun eachPriceGroupIsOfferedItsOwnSkus() {
        TestStore.install(mapOf("vip_m_a" to 4_990_000L, "vip_m_b" to 5_990_000L), false)
        server.priceVersion = "pay-test"
        val shown = listOf("A", "B").map { group ->
            // another install: its own id, which the server puts in the group, and no VIP page shown yet
            DataStore.installId().set("install-$group")
            server.priceGroupOf["install-$group"] = group
            runBlocking { VipStatusFlow.put(booleanPreferencesKey("vip_ui_show"), false) }
            ProductConfigUtil.queryProductConfig(app) // as the start does
            repeat(400) { if (ProductConfigUtil.getProductResponse()?.versionCode != "pay-test-$group") Thread.sleep(25) }
            openPayPage().text(R.id.tv_price_month)
        }
        assertEquals(listOf("$4.99", "$5.99"), shown)
    }

    @Test
    fun failureDialogWhenNoPriceCanBeLoaded() {
        val page = openPayPage()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(app.getString(R.string.query_sku_fail_hint_check_payment) in dialog.window!!.decorView.texts())
        assertEquals(app.getString(R.string.query_sku_fail_hint_check_btn_i_know), dialog.findViewById<TextView>(R.id.tv_right).text.toString())
        assertFalse(page.findViewById<View>(R.id.btn_pay).isEnabled)

        dialog.findViewById<View>(R.id.tv_right).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun questionMarkShowsThePayHintAndBackLeaves() {
        cachePrices()
        val page = openPayPage()

        page.findViewById<View>(R.id.iv_question).tap()
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertTrue(app.getString(R.string.pay_hint_content) in hint.window!!.decorView.texts())
        hint.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(hint.isShowing)

        page.findViewById<View>(R.id.iv_back).tap()
        assertTrue(page.isFinishing)
    }
}
