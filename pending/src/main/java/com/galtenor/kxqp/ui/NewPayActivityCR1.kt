/*
 * Runs a subscription purchase screen with month, quarter and annual plans. It fetches product
 * details from BillingManager, shows their prices, lets the user pick a plan card and starts
 * billing for the chosen product. onCreate builds the views through initView, which binds the plan
 * cards and then calls updateCardViewAndVip. For non-VIP users, that call starts querySkuList,
 * whose callback fills the three detail fields and enables the pay button. Clicks go through
 * onClick by integer tag, and the pay button leads through toPay to launchBilling. A successful
 * purchase stores the VIP type and closes the screen, while onResume silently retries a failed
 * price query.
 */
package com.galtenor.kxqp.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import ext.getProductId
import ext.gone

import com.galtenor.kxqp.bean.SkuDetailsBean
import com.galtenor.kxqp.common.spconfig.SpUserInfo
import com.galtenor.kxqp.main.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.AnalyticsUtil
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.PayReportUtil
import com.galtenor.kxqp.util.PaySourceUtil
import com.galtenor.kxqp.util.PriceViewUtil
import com.galtenor.kxqp.util.VipManager
import com.galtenor.kxqp.util.dismissSafely
import com.galtenor.kxqp.util.getString
import com.galtenor.kxqp.util.inflate
import com.galtenor.kxqp.util.initWindow
import com.galtenor.kxqp.util.isFastClick
import com.galtenor.kxqp.util.setLanguageTextSize
import com.galtenor.kxqp.util.showSafely
import com.common.sdk.pay.BillingManager
import com.common.sdk.pay.BillingResultUtil
import com.common.sdk.pay.CustomDialog
import com.common.sdk.pay.PDUtil
import com.common.sdk.pay.SkuUtil
import com.common.sdk.pay.SpUtils
import com.common.sdk.pay.ToastUtil
import com.common.sdk.statistics.StatisticsBuilder

class NewPayActivityCR1 : BaseFragmentActivity() {

    private lateinit var context: Context
    private lateinit var payButton: View
    private lateinit var skuUtil: SkuUtil
    private lateinit var pdUtil: PDUtil
    private var loadingDialog: Dialog? = null
    /**
     * Has three states: null means no query has finished yet, false means the last query failed
     * and there was no cache, and true means prices are shown. onResume retries only on false, and
     * updateCardView queries on null or false.
     */
    private var querySkuSuccess: Boolean? = null
    /**
     * Kept so that showQuerySkuFailDialog can close the previous dialog before showing a new one.
     */
    private var querySkuFailDialog: Dialog? = null

    /**
     * Stays 0 until a plan card is clicked, and toPay treats 0 like the month plan.
     */
    private var selectedPlan = 0

    private lateinit var tvPayTip: TextView

    private lateinit var rlMonthPay: View
    private lateinit var rlQuarterPay: View
    private lateinit var rlAnnualPay: View

    private lateinit var tvContentMonth: TextView
    private lateinit var tvContentQuarter: TextView
    private lateinit var tvContentAnnual: TextView

    private lateinit var tvQuarterDiscount: TextView
    private lateinit var tvAnnualDiscount: TextView

    private lateinit var tvPriceMonth: TextView
    private lateinit var tvPriceQuarter: TextView
    private lateinit var tvPriceAnnual: TextView

    private lateinit var tvPriceQuarterOrigin: TextView
    private lateinit var tvPriceAnnualOrigin: TextView

    /**
     * These stay null until the query callback resolves them, and launchBilling shows a toast
     * instead of billing when the chosen one is null.
     */
    private var monthDetails: SkuDetailsBean? = null
    private var quarterDetails: SkuDetailsBean? = null
    private var annualDetails: SkuDetailsBean? = null

    companion object {
        private const val TAG = "NewPayActivityCR1"
        /**
         * These are the values stored in selectedPlan. They are separate from the VIP type numbers
         * matched in getCardViewText.
         */
        private const val PLAN_MONTH = 1
        private const val PLAN_QUARTER = 2
        private const val PLAN_ANNUAL = 3
    }

    /**
     * context, skuUtil and pdUtil must be assigned before initView. initView reaches querySkuList
     * through updateCardViewAndVip, and reading an unset lateinit field there would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_new_pay_cr1)
        skuUtil = SkuUtil.getInstance()
        pdUtil = PDUtil.getInstance()
        initView()
        // Reports statistics event 128000 with the pay source currently held by PaySourceUtil.
        val config = StatisticsBuilder.builder().withDefaults().setEventId(128000)
            .setSource(PaySourceUtil.getSource()).setAction(1).build()
        config.report(context)
    }

    private fun initView() {
        val tv = findViewById<TextView>(R.id.tv_title)
        tv.setText(R.string.pay_nav_top_tv)
        // 标题居中，不再排在返回键之后
        val lps = tv.layoutParams as RelativeLayout.LayoutParams
        lps.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        lps.removeRule(RelativeLayout.END_OF)
        val backgroundColor = Color.parseColor("#1D1D1F")
        findViewById<View>(R.id.rl_title_root).setBackgroundColor(backgroundColor)
        setStatusBarColor(backgroundColor)
        val ivBack = findViewById<View>(R.id.iv_back)
        ivBack.gone()
        // These tags (1 back, 2 pay, 3 question) are the only keys onClick uses to dispatch, so a
        // changed tag needs a matching branch there.
        findViewById<View>(R.id.iv_back1).also { back ->
            back.tag = 1
            back.setOnClickListener(this)
        }
        payButton = findViewById<View>(R.id.btn_pay).also { pay ->
            pay.tag = 2
            pay.setOnClickListener(this)
            pay.isEnabled = false // 未获取到商品信息，则设置不可用
        }
        tvPayTip = findViewById(R.id.tv_pay_tip)
        findViewById<View>(R.id.iv_question).also { q ->
            q.tag = 3
            q.setOnClickListener(this)
        }
        // Each pair maps a language code to a text size, so the bottom hint uses 11 for "es".
        val textViews = arrayOf(
            "es" to 11f
        )
        findViewById<TextView>(R.id.tv_bottom_hint).setLanguageTextSize(*textViews)

        rlMonthPay = findViewById(R.id.rl_month_pay)
        tvContentMonth = findViewById(R.id.tv_content_month)
        tvPriceMonth = findViewById(R.id.tv_price_month)
        // A disabled card is how bindPlanClick marks the selection. The month card therefore
        // starts out selected, which matches toPay's fallback to the month details while
        // selectedPlan is 0.
        rlMonthPay.isEnabled = false

        rlQuarterPay = findViewById(R.id.rl_quarter_pay)
        tvContentQuarter = findViewById(R.id.tv_content_quarter)
        tvPriceQuarter = findViewById(R.id.tv_price_quarter)
        // The original-price views start hidden and struck through, and only the PriceViewUtil
        // calls change them after this.
        tvPriceQuarterOrigin = findViewById<TextView>(R.id.tv_price_quarter_origin).also { v ->
            v.visibility = View.GONE
            v.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG)
        }
        tvQuarterDiscount = findViewById<TextView>(R.id.tv_quarter_discount).also { v ->
            v.visibility = View.GONE
        }

        rlAnnualPay = findViewById(R.id.rl_annual_pay)
        tvContentAnnual = findViewById(R.id.tv_content_annual)
        tvPriceAnnual = findViewById(R.id.tv_price_annual)
        tvPriceAnnualOrigin = findViewById<TextView>(R.id.tv_price_annual_origin).also { v ->
            v.visibility = View.GONE
            v.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG)
        }
        tvAnnualDiscount = findViewById<TextView>(R.id.tv_annual_discount).also { v ->
            v.visibility = View.GONE
        }

        // updateCardViewAndVip runs last because it may start the price query, and its callback
        // writes into the views found above.
        PriceViewUtil.initDiscountViews(context, tvQuarterDiscount, tvAnnualDiscount)
        initPlanSelection()
        updateCardViewAndVip()

        AnalyticsUtil.logEvent(context, "enter_personal_center")
    }

    private fun getPayTipText(): String {
        return getCardViewText(SpUserInfo.getVipType(context))
    }

    /**
     * Picks the plan word inserted into the VIP card text. 2 gives quarter and 3 gives annual,
     * while 0, 1, 4 and any other value give month. For example, a stored VIP type of 3 yields the
     * card text with the annual string.
     */
    private fun getCardViewText(vipType: Int): String {
        return when (vipType) {
            2 -> getString(
                context,
                R.string.pay_activity_card_view_vip, R.string.quarter
            )

            3 -> getString(
                context,
                R.string.pay_activity_card_view_vip, R.string.annual
            )

            0, 1, 4 -> getString(
                context,
                R.string.pay_activity_card_view_vip, R.string.month
            )

            else -> getString(
                context,
                R.string.pay_activity_card_view_vip, R.string.month
            )
        }
    }

    private fun updateCardViewAndVip() {
        Log.d(TAG, "updateCardViewAndVip: ")
        updateVip()
        updateCardView()
    }

    /**
     * A VIP gets no pay button and a 20sp tip that names their plan. Everyone else sees the pay
     * button and the generic 14sp tip.
     */
    private fun updateVip() {
        Log.d(TAG, "updateVip: ")
        val isVip = VipManager.isVip(context)
        if (isVip) {
            payButton.visibility = View.GONE
            tvPayTip.text = getPayTipText()
            tvPayTip.setTextSize(20f)
        } else {
            payButton.visibility = View.VISIBLE
            tvPayTip.setText(R.string.pay_activity_pay_tip)
            tvPayTip.setTextSize(14f)
        }
    }

    /**
     * Queries only for non-VIP users and only until a query succeeds. Once querySkuSuccess is
     * true, later calls start no query, and this path always shows the loading dialog.
     */
    private fun updateCardView() {
        Log.d(TAG, "updateCardView: ")
        val isVip = VipManager.isVip(context)
        LogUtil.d(TAG, "updateCardView: mQuerySkuSuccess = $querySkuSuccess")
        if (!isVip) {
            if (querySkuSuccess == null || !(querySkuSuccess!!)) {
                querySkuList(false)
            }
        }
    }

    /**
     * The fast-click guard comes before the tag check, and views without an Int tag are ignored.
     */
    override fun onClick(v: View) {
        // 防止多次点击
        if (isFastClick()) {
            return
        }
        val tag = (v.tag as? Int) ?: return
        when (tag) {
            1 -> finish()
            2 -> {
                // The source is set before toPay so that later reports read source 5.
                PaySourceUtil.setSource(5)
                toPay()
            }

            3 -> {
                showPayHintDialog()
            }
        }
    }

    /**
     * Builds the hint dialog with a close button and reports event 120000 with source 1 once it is
     * shown.
     */
    private fun showPayHintDialog() {
        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val v = context.inflate(R.layout.dialog_pay_hint)
        dialog.setContentView(v)
        dialog.initWindow()
        v.findViewById<View>(R.id.iv_close).also { close ->
            close.setOnClickListener {
                dialog.dismissSafely()
            }
        }
        dialog.showSafely()
        val config = StatisticsBuilder.builder().withDefaults().setEventId(120000).setSource(1).build()
        config.report(context)
    }

    /**
     * Retries only after a failed query, with notShowDialog true so that neither the loading nor
     * the failure dialog appears. While the first query is still pending, querySkuSuccess is null
     * and no second query starts.
     */
    override fun onResume() {
        super.onResume()
        if (querySkuSuccess != null && !(querySkuSuccess!!)) {
            querySkuList(true)
        }
    }

    /**
     * notShowDialog set to true suppresses both the loading dialog and the failure dialog. A new
     * loading dialog is created only if none is showing, and the lambda passed with it dismisses
     * that dialog and finishes the activity.
     */
    private fun querySkuList(notShowDialog: Boolean) {
        Log.d(TAG, "querySkuList: ")
        if (!notShowDialog) {
            if (loadingDialog?.isShowing != true) {
                loadingDialog = pdUtil.showProgressDialog(context, context.getString(R.string.price_drawing), false) {
                    loadingDialog.dismissSafely()
                    finish()
                }
            }
        }
        val params = BillingManager.getInstance()
        params.querySkuDetails(
            skuUtil.getSkuIds()
        ) { billingResult, skuDetails ->
            Log.d(
                TAG,
                "onPayDetailsResponse: ${BillingResultUtil.describe(billingResult)}"
            )
            // 避免结果回来，Activity已经销毁导致崩溃
            if (isFinishing) {
                return@querySkuDetails
            }
            val code = billingResult.responseCode
            var sdl: List<SkuDetailsBean>? = null
            // A failed response falls back to the cached details. Only when that cache is empty is
            // the query marked failed and ended, with the dialog shown unless this is a silent
            // retry.
            if (!BillingResultUtil.isSuccess(code)) {
                sdl = skuUtil.getCachedSkuDetails()
                if (sdl!!.isEmpty()) {
                    // 重新请求时不弹窗
                    if (!notShowDialog) {
                        showQuerySkuFailDialog(code)
                    }
                    querySkuSuccess = (false)
                    loadingDialog.dismissSafely()
                    return@querySkuDetails
                }
            }
            // sdl is non-null here only after a failure with a non-empty cache, otherwise the
            // fresh skuDetails are used. For example, a failed response with three cached entries
            // still shows cached prices and sets querySkuSuccess to true.
            sdl = sdl ?: skuDetails
            querySkuSuccess = (true)
            setPayButtonEnabled(true)
            // A plan missing from the list leaves its detail field null and its price text as it
            // was.
            monthDetails = skuUtil.getMonthDetails(sdl)
            monthDetails?.let { d -> tvPriceMonth.text = d.price }
            quarterDetails = skuUtil.getQuarterDetails(sdl)
            quarterDetails?.let { d -> tvPriceQuarter.text = d.price }
            annualDetails = skuUtil.getAnnualDetails(sdl)
            annualDetails?.let { d -> tvPriceAnnual.text = d.price }

            PriceViewUtil.showPrices(
                context, monthDetails, quarterDetails,
                annualDetails,
                tvPriceQuarterOrigin, null, tvQuarterDiscount,
                tvPriceAnnualOrigin, null, tvAnnualDiscount
            )
            loadingDialog.dismissSafely()
        }
    }

    private fun setPayButtonEnabled(enabled: Boolean) {
        payButton.isEnabled = enabled
    }

    /**
     * Response code 3 gets the payment hint and every other code gets the network hint, so code 2
     * would show the network message. create may return null, hence the safe calls.
     */
    private fun showQuerySkuFailDialog(responseCode: Int) {
        // 关闭旧弹窗，防止弹出多个弹窗叠加
        querySkuFailDialog?.dismissSafely()
        var hintContent: String
        // 服务不可用
        if (responseCode == 3) {
            hintContent = context.getString(R.string.query_sku_fail_hint_check_payment)
        } else {
            hintContent = context.getString(R.string.query_sku_fail_hint_check_network)
        }
        val builder = CustomDialog.Builder()
        val dialog = builder.setTitle(context.getString(R.string.hint))
            .setMessage(hintContent)
            .setSingleButton(true)
            .setPositiveText(context.getString(R.string.query_sku_fail_hint_check_btn_i_know))
            .setCallback(DialogCallback())
            .create(context)
        querySkuFailDialog = dialog
        dialog?.setCancelable(true)
        dialog?.showSafely()
    }

    /**
     * Both buttons only dismiss the dialog, and the failure dialog uses the single positive
     * button.
     */
    class DialogCallback internal constructor() : CustomDialog.Callback {
        override fun onNegativeClick(dialog: Dialog) {
            dialog.dismissSafely()
        }

        override fun onPositiveClick(dialog: Dialog) {
            dialog.dismissSafely()
        }
    }

    /**
     * selectedPlan 0 or any unknown value falls back to the month details.
     */
    private fun toPay() {
        Log.d(TAG, "toPay: ")
        val detail = when (selectedPlan) {
            PLAN_MONTH -> monthDetails
            PLAN_QUARTER -> quarterDetails
            PLAN_ANNUAL -> annualDetails
            else -> monthDetails
        }
        launchBilling(detail)
    }

    /**
     * With null details only a toast appears. Otherwise billing starts and the package-click event
     * is logged right away, before the purchase result arrives.
     */
    private fun launchBilling(details: SkuDetailsBean?) {
        Log.d(TAG, "launchBilling: ")
        LogUtil.d(TAG, "launchBilling: details = $details")
        if (details == null) {
            ToastUtil.show(context, R.string.launch_billing_fail_hint)
        } else {
            val params = BillingManager.getInstance()
            params.launchBilling(this, details) { billingResult, purchase ->
                Log.d(TAG, "onPayFinish:")
                LogUtil.d(TAG, "onPayFinish: purchase = $purchase")
                // Writes 100 under user_no_use in the free_vip_sp store on every result, whether
                // or not the purchase succeeded.
                SpUtils.putInt(context, "free_vip_sp", "user_no_use", 100)
                if (purchase == null) {
                    // Response code 4 re-runs the price query with the loading dialog before the
                    // failure is reported.
                    if (billingResult.responseCode == 4) {
                        querySkuList(false)
                    }
                    PayReportUtil.reportPayFail(context, details)
                } else {
                    // The VIP type comes from the purchased product id, not from the selected
                    // plan. reportPurchase runs only when that id equals the chosen skuId, while
                    // reportPaySuccess always runs.
                    val orderId = getProductId(purchase)
                    val sp = SkuUtil.getInstance()
                    val vipType = sp.getVipType(orderId)
                    SpUserInfo.setVipType(context, vipType)
                    if (TextUtils.equals(orderId, details.skuId)) {
                        PayReportUtil.reportPurchase(context, purchase, details)
                    }
                    PayReportUtil.reportPaySuccess(context, details)
                    updateCardViewAndVip()
                    finish()
                }
            }
            AnalyticsUtil.logEvent(
                context, "vip_page_package_click",
                mapOf(
                    "sku_id" to details.skuId,
                    "sku_name" to PayReportUtil.getSkuName(details)
                )
            )
        }
    }

    private fun initPlanSelection() {
        bindPlanClick(PLAN_MONTH, rlMonthPay, tvContentMonth, tvPriceMonth)
        bindPlanClick(PLAN_QUARTER, rlQuarterPay, tvContentQuarter, tvPriceQuarter)
        bindPlanClick(PLAN_ANNUAL, rlAnnualPay, tvContentAnnual, tvPriceAnnual)
    }

    /**
     * Each card click stores its plan and marks the selection by disabling that card's root,
     * content and price views while enabling the other two cards' views. Views are compared by
     * reference, so clicking the quarter card sets selectedPlan to 2, disables the quarter views
     * and re-enables the month and annual ones.
     */
    private fun bindPlanClick(
        plan: Int,
        rootView: View,
        contentView: View,
        priceView: View
    ) {
        rootView.setOnClickListener {
            selectedPlan = plan
            rlMonthPay.isEnabled = rlMonthPay != rootView
            rlQuarterPay.isEnabled = rlQuarterPay != rootView
            rlAnnualPay.isEnabled = rlAnnualPay != rootView

            tvContentMonth.isEnabled = tvContentMonth != contentView
            tvContentQuarter.isEnabled = tvContentQuarter != contentView
            tvContentAnnual.isEnabled = tvContentAnnual != contentView

            tvPriceMonth.isEnabled = tvPriceMonth != priceView
            tvPriceQuarter.isEnabled = tvPriceQuarter != priceView
            tvPriceAnnual.isEnabled = tvPriceAnnual != priceView
        }
    }

    /**
     * Returning false tells BaseFragmentActivity that this screen is not full screen.
     */
    override fun isFullScreen(): Boolean {
        return false
    }
}
