/*
 * Shows the subscription screen with three plan cards (month, quarter, annual), loads their prices
 * from the billing library, and starts a purchase for the chosen card. After the views are set up,
 * onCreate leads to refreshPayViews, which hides the cards for VIP users and otherwise calls
 * requestSkuDetails; the billing callback then goes to handleSkuDetails, which fills monthSku,
 * quarterSku and annualSku, caches prices under "pay_config" and enables the pay button.
 * querySkuSuccess holds the query state across these steps: null before any result, false after a
 * failed query, and true once product details are in hand. When querySkuSuccess is false, onResume
 * repeats the query silently. A tap on the pay button goes through onClick, startSubscribe and
 * launchBilling, and the billing result comes back in onPurchaseFinished.
 */
package com.galtenor.kxqp.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import analytics.Analytics
import billing.BillingManager
import billing.BillingResultUtil
import billing.ProductRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galtenor.kxqp.pay.util.ProductConfigUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseNoAdFragmentActivity
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.kxqp.util.PayStatisticUtil
import com.galtenor.kxqp.util.PriceDisplayUtil
import com.galtenor.kxqp.util.PurchaseManager
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.SequenceCounter
import com.galtenor.kxqp.util.VipUtils
import com.brabezo.home.grid.CustomDialogFactory
import ext.GuideOverlayHelper
import common.PurchaseIdentifier
import common.ValueUtils
import event.EventBuilder
import com.galtenor.kxqp.util.ApkParser
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import prefs.SharedPrefsUtil
import app.billing.sku.ProductCatalog
import app.billing.sku.ProductInfo
import refer.ReferUtil
import app.spconfig.SpConfigRepository

class NewPayActivity : BaseNoAdFragmentActivity() {
    /**
     * Both entry points store path in SequenceCounter counter A before the activity exists, and
     * initViews later reads it back to choose the back-button layout; createIntent leaves starting
     * the activity to the caller.
     */
    companion object Launcher {
        fun createIntent(context: Context, path: Int): Intent {
            SequenceCounter.setCounterA(path)
            return Intent(context, NewPayActivity::class.java)
        }

        fun start(context: Context, path: Int) {
            SequenceCounter.setCounterA(path)
            context.startActivity(Intent(context, NewPayActivity::class.java))
        }
    }




    /**
     * Both buttons only close the dialog; showQuerySkuFailDialog uses this listener with the left
     * button hidden, so in practice only the right button fires it.
     */
    class DismissListener : CustomDialogFactory.ButtonCallback {
        override fun onPositive(dialog: Dialog) {
            DialogUtil.dismiss(dialog)
        }

        override fun onNegative(dialog: Dialog) {
            DialogUtil.dismiss(dialog)
        }
    }

    /**
     * Assigned in onCreate before initViews, because initViews ends up calling requestSkuDetails,
     * which reads the product ids from it.
     */
    private lateinit var skuUtil: ProductRepository
    private var loadingDialog: android.app.Dialog? = null
    private var failDialog: android.app.Dialog? = null
    private lateinit var progressDialogUtil: LoadingDialogs
    /**
     * Three states: null means no query result has arrived yet, false means the last query and
     * every cache fallback failed, and true means product details were obtained.
     */
    private var querySkuSuccess: Boolean? = null
    private lateinit var context: Context

    /**
     * 底部支付按钮
     */
    private lateinit var bottomPayButton: View

    /**
     * 支付Tip
     */
    private lateinit var tvPayTip: TextView

    /**
     * 价格配置相关的View
     */
    private lateinit var rlPay: View

    /**
     * 一个月ui相关View
     */
    private lateinit var rlPayRootMonth: View
    private lateinit var tvContentMonth: TextView
    private lateinit var tvPriceMonth: TextView

    /**
     * 一个季度ui相关View
     */
    private lateinit var rlPayRootQuarter: View
    private lateinit var tvContentQuarter: TextView
    private lateinit var tvPriceQuarter: TextView
    private lateinit var tvPriceQuarterOrigin: TextView
    private lateinit var tvQuarterDiscount: TextView

    /**
     * 一年ui相关View
     */
    private lateinit var rlPayRootAnnual: View
    private lateinit var tvContentAnnual: TextView
    private lateinit var tvPriceAnnual: TextView
    private lateinit var tvPriceAnnualOrigin: TextView
    private lateinit var tvAnnualDiscount: TextView

    /**
     * 价格配置信息
     */
    private var monthSku: ProductInfo? = null
    private var quarterSku: ProductInfo? = null
    private var annualSku: ProductInfo? = null

    /**
     * 选中的支付类型
     */
    private var selectedPayType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set first; initViews, the dialogs and every prefs helper read this field.
        context = this
        // Both layouts must define the same view ids, because initViews looks each one up with no
        // check for which layout was chosen.
        setContentViewWithStatusColor(
            if (AbTestHelper.isAlwaysEnabled()) R.layout.activity_new_pay_fq else R.layout.activity_new_pay,
            Color.parseColor("#1D1D1F")
        )
        skuUtil = ProductRepository.getInstance()
        progressDialogUtil = LoadingDialogs.getInstance()
        initViews()
        ProductConfigUtil.vipUiShow()
        Analytics.trackEvent("da_login_vip_page") { loginParams() }

        PayStatisticUtil.trackPageView()
    }

    private fun loginParams() = mapOf("refer" to ReferUtil.getRefer())

    override fun onResume() {
        super.onResume()
        // Retries only after a recorded failure and passes true, so no loading dialog or failure
        // dialog appears on return to the screen; while the state is null the first query from
        // initViews is still pending, so nothing is sent again.
        if (querySkuSuccess != null && !querySkuSuccess!!) {
            requestSkuDetails(true)
        }
    }

    /**
     * 设置支付按钮的可点击状态
     */
    private fun setPayButtonEnabled(enable: Boolean) {
        // Turned on only in handleSkuDetails, either after prices arrive or when cached prices
        // could be restored.
        bottomPayButton.isEnabled = enable
    }

    private fun initViews() {
        // 设置标题
        val tvTitle = findViewById<TextView>(R.id.tv_title).apply {
            setText(R.string.pay_nav_top_tv)
        }
        findViewById<View>(R.id.rl_title_root).apply {
            setBackgroundColor(Color.parseColor("#1D1D1F"))
        }

        // 处理返回按钮
        val ivBack = findViewById<View>(R.id.iv_back)
        // When ApkParser supports the context and counter A is 25, the title is centered and
        // iv_back1 replaces iv_back; both carry tag 1, so onClick treats them alike.
        if (ApkParser.isSupported(context) && SequenceCounter.getCounterA() == 25) {
            val params = tvTitle.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            params.removeRule(RelativeLayout.END_OF)
            GuideOverlayHelper.hide(ivBack)
            findViewById<View>(R.id.iv_back1).apply {
                GuideOverlayHelper.show(this)
                tag = 1
                setOnClickListener(this@NewPayActivity)
            }
        } else {
            ivBack.apply {
                tag = 1
                setOnClickListener(this@NewPayActivity)
            }
        }

        // 底部支付按钮
        bottomPayButton = findViewById(R.id.btn_pay)
        PayStatisticUtil.trackVipButtonShow()
        bottomPayButton.apply {
            // Tag 2 sends clicks to startSubscribe through onClick.
            tag = 2
            this.setOnClickListener(this@NewPayActivity)
            // 查询 sku 成功前禁用支付按钮
            isEnabled = false
        }

        // 选择支付部分
        rlPay = findViewById(R.id.rl_pay)

        // 支付Tip
        tvPayTip = findViewById(R.id.tv_pay_tip)

        // 支付Tip问号
        findViewById<View>(R.id.iv_question).apply {
            // Tag 3 opens the pay-hint dialog through onClick.
            tag = 3
            setOnClickListener(this@NewPayActivity)
        }

        // 底部Tip
        DialogUtil.applyTextStyle(findViewById(R.id.tv_bottom_hint), "es" to 11f)

        // 一个月ui相关View
        rlPayRootMonth = findViewById(R.id.rl_pay_root_month)
        tvContentMonth = findViewById(R.id.tv_content_month)
        tvPriceMonth = findViewById(R.id.tv_price_month)
        rlPayRootMonth.apply {
            // selectPayCard marks the chosen card by disabling it, so starting the month root
            // disabled shows it as selected, matching the default selectedPayType.
            isEnabled = false
        }

        // 一个季度ui相关View
        rlPayRootQuarter = findViewById(R.id.rl_pay_root_quarter)
        tvContentQuarter = findViewById(R.id.tv_content_quarter)
        tvPriceQuarter = findViewById(R.id.tv_price_quarter)
        tvPriceQuarterOrigin = findViewById(R.id.tv_price_quarter_origin)
        tvQuarterDiscount = findViewById(R.id.tv_quarter_discount)
        // Discount labels stay hidden until PriceDisplayUtil decides to show them from real
        // product data.
        tvQuarterDiscount.visibility = View.GONE

        // 一年ui相关View
        rlPayRootAnnual = findViewById(R.id.rl_pay_root_annual)
        tvContentAnnual = findViewById(R.id.tv_content_annual)
        tvPriceAnnual = findViewById(R.id.tv_price_annual)
        tvPriceAnnualOrigin = findViewById(R.id.tv_price_annual_origin)
        tvAnnualDiscount = findViewById(R.id.tv_annual_discount)
        tvAnnualDiscount.visibility = View.GONE

        // 初始化价格显示
        PriceDisplayUtil.initDiscounts(context, tvQuarterDiscount, tvAnnualDiscount)
        // 初始化支付卡片
        initPayCards()
        // Runs after every view is bound, since refreshPayViews may start the price query and its
        // callback writes into these views.
        refreshPayViews()
        EventReporter.report(context, "enter_personal_center")
    }

    /**
     * 初始化支付卡片
     */
    private fun initPayCards() {
        // 设置每个卡片的基本属性和点击事件
        setupPayCard(
            1, rlPayRootMonth, tvContentMonth, tvPriceMonth
        )
        // The numbers passed here are the same values startSubscribe maps to products: 1 month, 2
        // quarter, 3 annual.
        setupPayCard(
            2, rlPayRootQuarter, tvContentQuarter, tvPriceQuarter
        )
        setupPayCard(
            3, rlPayRootAnnual, tvContentAnnual, tvPriceAnnual
        )
    }


    /**
     * 设置支付卡片的点击事件
     */
    private fun setupPayCard(
        payCardTag: Int,
        rootView: View,
        contentView: View,
        priceView: View,
    ) {
        // it is the clicked root itself, so viewSelected always equals rootView.
        rootView.setOnClickListener {
            selectPayCard(
                payCardTag,
                rootView,
                contentView,
                priceView,
                it,
            )
        }
    }

    /**
     * 选中支付卡片
     */
    private fun selectPayCard(
        payCardTag: Int, curRoot: View, curContentView: View, curPriceView: View, viewSelected: View
    ) {
        // Selection is expressed through the inverted enabled state: the chosen card's root,
        // content and price views become false and the other two cards become true. For example,
        // tapping the quarter card sets rlPayRootQuarter to false while month and annual become
        // true.
        selectedPayType = payCardTag
        rlPayRootMonth.isEnabled = rlPayRootMonth != curRoot // 是否处于活动状态
        rlPayRootQuarter.isEnabled = rlPayRootQuarter != curRoot
        rlPayRootAnnual.isEnabled = rlPayRootAnnual != curRoot
        tvContentMonth.isEnabled = tvContentMonth != curContentView
        tvContentQuarter.isEnabled = tvContentQuarter != curContentView
        tvContentAnnual.isEnabled = tvContentAnnual != curContentView
        tvPriceMonth.isEnabled = tvPriceMonth != curPriceView // 是否启用
        tvPriceQuarter.isEnabled = tvPriceQuarter != curPriceView
        tvPriceAnnual.isEnabled = tvPriceAnnual != curPriceView
    }

    /**
     * 展示支付Tip
     */
    private fun showHintDialog() {
        // Each call inflates a fresh dialog; only the close icon dismisses it through
        // dismissDialog.
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val view = ResourceUtils.inflateLayout(context, R.layout.dialog_pay_hint)
        dialog.setContentView(view)
        DialogUtil.setupDialog(dialog)

        // 关闭按钮
        view.findViewById<View>(R.id.iv_close).setOnClickListener { v: View ->
            dismissDialog(
                dialog, v
            )
        }
        DialogUtil.showDialog(dialog)

        // 2 * 60 * 1000 gives a timeout of 120000 ms, with one retry; the event is shown every
        // time the hint opens.
        val hintEvent = EventBuilder.create().withDefaults().setTimeout(2 * 60 * 1000).setRetryCount(1).build()
        hintEvent.show(context)
    }

    /**
     * 请求 Sku 信息失败
     */
    private fun showQuerySkuFailDialog(response: Int) {
        // A failure dialog from an earlier attempt is closed first so repeated failures do not
        // stack dialogs.
        if (failDialog != null) {
            DialogUtil.dismiss(failDialog)
        }
        // Only BILLING_UNAVAILABLE gets the payment-settings hint; every other response code gets
        // the network hint.
        val hint: String = if (response == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            context.getString(R.string.query_sku_fail_hint_check_payment)
        } else {
            context.getString(R.string.query_sku_fail_hint_check_network)
        }
        failDialog = CustomDialogFactory.Params()
            .setTitle(context.getString(R.string.hint))
            .setContent(hint)
            .setHideLeftButton(true)
            .setRightText(context.getString(R.string.query_sku_fail_hint_check_btn_i_know))
            .setButtonCallback(DismissListener()).build(context)
        if (failDialog != null) {
            failDialog?.setCancelable(true)
            DialogUtil.showDialog(failDialog)
        }
    }

    /**
     * 开始订阅
     */
    private fun startSubscribe() {
        // Any value other than 2 or 3, including the initial 0, selects the monthly product.
        val curDetails: ProductInfo? = when (selectedPayType) {
            2 -> quarterSku
            3 -> annualSku
            else -> monthSku
        }
        // If the chosen tier was never loaded, launchBilling only shows a toast, yet the click
        // event below is still tracked with an empty product id.
        launchBilling(curDetails)
        // 点击订阅按钮
        Analytics.trackEvent("da_click_vip_page_subscribe") { analyticsParams(curDetails) }
    }

    private fun analyticsParams(details: ProductInfo?) = mapOf(
        "refer" to ReferUtil.getRefer(),
        "sku_id" to ValueUtils.orDefault(details?.getSkuId(), "")
    )

    /**
     * Only VIP status and the query state decide whether a query is sent; prices already shown do
     * not stop a retry after a failure.
     */
    private fun updateCardView() {
        val isVip = VipUtils.isVip(context)
        StringBuilder().append("updateCardView: mQuerySkuSuccess = ").append(querySkuSuccess)

        // 若已经是 VIP，则不再做查询 Sku 操作
        if (isVip) return

        // 若未查询 Sku 或查询 Sku 失败，则重新请求查询
        if (querySkuSuccess == null || !querySkuSuccess!!) {
            // Called with the default false, so the loading dialog appears and a failure with no
            // cache shows the error dialog.
            requestSkuDetails()
        }
    }

    private fun refreshPayViews() {
        // Visibility is set before the query, so VIP users never see the cards even though
        // updateCardView skips the query for them.
        updatePayViewVisibility()
        updateCardView()
    }

    private fun updatePayViewVisibility() {
        val isVip = VipUtils.isVip(context)
        // VIP users see no cards and no pay button; the tip shows their plan at size 20 instead of
        // the default tip at 14.
        if (isVip) {
            bottomPayButton.visibility = View.GONE
            rlPay.visibility = View.GONE
            tvPayTip.text = buildPayTip()
            tvPayTip.setTextSize(20f)
        } else {
            bottomPayButton.visibility = View.VISIBLE
            rlPay.visibility = View.VISIBLE
            tvPayTip.setText(R.string.pay_activity_pay_tip)
            tvPayTip.setTextSize(14f)
        }
    }

    /**
     * 恢复缓存价格，并返回缓存中是否存在月、季或年的价格
     */
    private fun restoreCachedPrices(): Boolean {
        // Reads the three keys that handleSkuDetails writes after each successful lookup.
        val preferenceName = "pay_config"
        var hasResult = false
        val priceMonth = SharedPrefsUtil.getString(context, preferenceName, "price_month", "")
        // 缓存的月价格含换行时不使用缓存
        if (priceMonth.contains("\n")) {
            return false
        }

        if (!TextUtils.isEmpty(priceMonth)) {
            tvPriceMonth.text = priceMonth
            hasResult = true
        }
        val priceQuarter = SharedPrefsUtil.getString(context, preferenceName, "price_quarter", "")
        if (!TextUtils.isEmpty(priceQuarter)) {
            tvPriceQuarter.text = priceQuarter
            tvQuarterDiscount.visibility = View.GONE
            hasResult = true
        }
        val priceYear = SharedPrefsUtil.getString(context, preferenceName, "price_year", "")
        // Finding the annual price returns true at once. For example, month empty, quarter set and
        // year empty still returns true through hasResult, while all three empty returns false.
        if (!TextUtils.isEmpty(priceYear)) {
            tvPriceAnnual.text = priceYear
            tvAnnualDiscount.visibility = View.GONE
            return true
        }
        return hasResult
    }

    private fun buildPayTip(): String {
        // Uses the same numbering as the cards: 2 quarter, 3 annual, anything else month.
        val vipType = SpConfigRepository.getVipStatus(context)
        return buildVipTip(vipType)
    }

    private fun buildVipTip(vipType: Int): String {
        val s: String = when (vipType) {
            2 -> {
                ResourceUtils.getStringsJoined(
                    context, R.string.pay_activity_card_view_vip, R.string.quarter
                )
            }

            3 -> {
                ResourceUtils.getStringsJoined(
                    context, R.string.pay_activity_card_view_vip, R.string.annual
                )
            }

            else -> {
                ResourceUtils.getStringsJoined(
                    context, R.string.pay_activity_card_view_vip, R.string.month
                )
            }
        }
        return s
    }

    /**
     * 发起购买
     */
    private fun launchBilling(details: ProductInfo?) {
        StringBuilder().append("launchBilling: details = ").append(details)
        /**
         * 当前卡片的 sku 信息缺失时提示发起购买失败
         */
        if (details == null) {
            ToastUtil.show(context, R.string.launch_billing_fail_hint)
            return
        }
        // The result comes back asynchronously into onPurchaseFinished, which receives the product
        // launched here, so success can be matched by product id.
        BillingManager.getInstance().launchBillingFlow(this, details) { result, purchase ->
            onPurchaseFinished(this@NewPayActivity, details, result, purchase)
        }
        // Tracked as soon as the flow is launched, whatever the purchase outcome.
        EventReporter.track(
            context,
            "vip_page_package_click",
            mapOf(
                "sku_id" to details.getSkuId(),
                "sku_name" to PayStatisticUtil.getSubscriptionPeriod(details),
            ),
        )
    }

    /**
     * hideLoading does two jobs: it skips the loading dialog here and is passed on as silent,
     * which stops handleSkuDetails from showing the failure dialog.
     */
    private fun requestSkuDetails(hideLoading: Boolean = false) {
        // 若已显示查询提示框则不再重复显示
        if (!hideLoading) {
            // A loading dialog that is already showing is reused, so overlapping queries do not
            // open a second one.
            if (loadingDialog == null || !loadingDialog!!.isShowing)
                loadingDialog = progressDialogUtil.showLoading(
                    context, context.getString(R.string.price_drawing), false
                ) {
                    // 手动关闭查询框时，此处的查询返回结果应该忽略
                    dismissHintAndFinish()
                }
        }

        // The callback is the only place querySkuSuccess and the three product fields are set.
        BillingManager.getInstance()
            .queryProductDetails(skuUtil.getSkuIds()) { result, skuDetailsList ->
                handleSkuDetails(this@NewPayActivity, hideLoading, result, skuDetailsList)
            }
    }

    /**
     * Finishing makes handleSkuDetails drop the pending result through its isFinishing check.
     */
    private fun dismissHintAndFinish() {
        DialogUtil.dismiss(loadingDialog)
        finish()
    }

    override fun onClick(v: View) {
        // Rapid repeat taps are dropped before any tag is examined.
        if (DialogUtil.isFastClick()) {
            return
        }
        // Views with a tag that is not an Int, or is not 1 to 3, do nothing.
        when (v.tag as? Int) {
            1 -> {
                // 左上角返回
                finish()
            }

            2 -> {
                // Counter B is written before the purchase starts, so it is already set when
                // startSubscribe and its callbacks run.
                SequenceCounter.setCounterB(5)
                PayStatisticUtil.trackVipClick()
                startSubscribe()
            }
            // 支付Tip问号
            3 -> showHintDialog()
        }
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        DialogUtil.dismiss(dialog)
    }

    private fun handleSkuDetails(
        activity: NewPayActivity,
        silent: Boolean,
        billingResult: BillingResult,
        skuDetailsList: List<ProductInfo?>
    ) {
        // On failure the code falls back twice: first to products cached in the repository, then
        // to price strings cached in prefs.
        val response = billingResult.responseCode
        val result = BillingResultUtil.describe(billingResult)
        StringBuilder().append("onPayDetailsResponse: ").append(result)
        // Drops the result when the screen is closing, for example after the user cancelled the
        // loading dialog.
        if (activity.isFinishing) return
        var list: List<ProductInfo?> = if (BillingResultUtil.isSuccess(response)) {
            skuDetailsList
        } else {
            val skuDetailsSet = activity.skuUtil.getCachedProducts()
            if (skuDetailsSet.isEmpty()) {
                // The pay button is enabled only when some price was restored, and the failure
                // dialog appears only when nothing was restored and the query was not silent.
                val restored = activity.restoreCachedPrices()
                activity.setPayButtonEnabled(restored)
                if (!restored && !silent) {
                    activity.showQuerySkuFailDialog(response)
                }
                // Recording false lets onResume retry silently later.
                activity.querySkuSuccess = false
                DialogUtil.dismiss(activity.loadingDialog)
                return
            }
            // Cached repository products take the same path below as a fresh result, so their
            // prices overwrite the prefs cache too.
            skuDetailsSet as List<ProductInfo?>
        }
        activity.querySkuSuccess = true
        // 确认查询到价格信息，恢复支付按钮点击能力
        activity.setPayButtonEnabled(true)

        // The repository picks each tier from the list; a tier that is missing leaves its field
        // null and its old price text unchanged, and choosing that card later only shows the
        // launch-failure toast.
        activity.monthSku = list.let { activity.skuUtil.getMonthlyProduct(it) }
        if (activity.monthSku != null) {
            val price = activity.monthSku!!.getPrice()
            // Stored under the key restoreCachedPrices reads, so a later failed query can still
            // show this price.
            SharedPrefsUtil.putString(activity.context, "pay_config", "price_month", price)
            activity.tvPriceMonth.text = price
        }

        activity.quarterSku = list.let { activity.skuUtil.getQuarterlyProduct(it) }
        if (activity.quarterSku != null) {
            val price = activity.quarterSku!!.getPrice()
            SharedPrefsUtil.putString(activity.context, "pay_config", "price_quarter", price)
            activity.tvPriceQuarter.text = price
        }

        activity.annualSku = list.let { activity.skuUtil.getAnnualProduct(it) }
        if (activity.annualSku != null) {
            val price = activity.annualSku!!.getPrice()
            SharedPrefsUtil.putString(activity.context, "pay_config", "price_year", price)
            activity.tvPriceAnnual.text = price
        }

        // 更新价格显示
        PriceDisplayUtil.showPrices(
            activity.context,
            activity.monthSku,
            activity.quarterSku,
            activity.annualSku,
            activity.tvPriceQuarterOrigin,
            null,
            activity.tvQuarterDiscount,
            activity.tvPriceAnnualOrigin,
            null,
            activity.tvAnnualDiscount
        )
        // The loading dialog closes only after every view has been updated.
        DialogUtil.dismiss(activity.loadingDialog)
    }

    private fun onPurchaseFinished(activity: NewPayActivity, details: ProductInfo, billingResult: BillingResult, purchase: Purchase?) {
        StringBuilder().append("onPayFinish: purchase = ").append(purchase)
        // Written for every outcome, before the null check.
        SharedPrefsUtil.putInt(
            activity.context, "free_vip_sp", "user_no_use", 100
        )
        // A null purchase counts as a cancel; when the item was unavailable, prices are queried
        // again with the loading dialog shown.
        if (purchase == null) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                activity.requestSkuDetails(false)
            }
            PayStatisticUtil.onPayCancel(activity.context, details)
            return
        }
        val skuId = PurchaseIdentifier.getProductId(purchase)
        // The tier comes from the product actually purchased, which can differ from the one
        // launched.
        SpConfigRepository.saveGoogleVipType(activity.context, ProductCatalog.tierOf(skuId))
        // The success statistic is recorded only when the purchased product id matches the product
        // this flow launched.
        if (TextUtils.equals(skuId, details.getSkuId())) {
            PayStatisticUtil.onPaySuccess(activity.context, purchase, details)
        }
        PayStatisticUtil.onPayStart(activity.context, details)
        // Refreshing before finish switches the views to the VIP state; verification is then
        // started with the activity's context after finish has been requested.
        activity.refreshPayViews()
        activity.finish()
        PurchaseManager.verifyPurchase(activity.context, purchase)
    }
}
