/*
 * Builds and shows a subscription pay dialog in one of several variants chosen by an integer type,
 * with a free-trial variant offered only in the first days after install and at most once a day.
 * showPayDialogOfType inflates and configures the views, then hands them to PayDialogController,
 * which queries products, fills in prices, tracks the selected plan card and starts the billing
 * flow. Purchase results come back through onPurchaseResult, which refreshes VIP state and, for
 * trials, records the pop time and shows a success dialog. The dialog is registered through the
 * inherited setDialog and cleared on cancel or dismiss, and trial eligibility is kept in the
 * "pay_config" preferences.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import billing.BillingManager
import billing.BillingResultUtil
import billing.ProductRepository
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.pay.util.ProductConfigUtil
import com.galtenor.kxqp.top.R
import common.CoroutineLauncher
import ext.GuideOverlayHelper
import prefs.SharedPrefsUtil
import app.billing.sku.ProductInfo
import refer.ReferUtil
import app.manage.ToastUtil
import app.prefs.VipStatusFlow

/**
 * Calls dismiss(), setDialog() and clearDialog() inherited from DialogTracker, so the pay dialog
 * shown here is the one that tracker holds.
 */
object PayDialogUtil : DialogTracker() {

    /**
     * Built inside the Analytics lambda, so the refer value is read when the event is tracked.
     */
    private fun showPopupParams() = mapOf(
        "refer" to ReferUtil.getRefer()
    )

    // 支付弹框
    fun showPayDialog(activity: Activity) {
        // Type 13 is the free-trial variant and 10 the regular one; both go through the same
        // builder.
        showPayDialogOfType(activity, if (shouldShowFreePayDialog(activity)) 13 else 10)
    }

    /**
     * Returns true only while the install window is open and no free-trial pop time at or after
     * today's day start has been stored.
     */
    private fun shouldShowFreePayDialog(context: Context): Boolean {
        // 7天后不再弹出
        if (SharedPrefsUtil.getBoolean(context, "pay_config", "free_pay_dialog_never_pop", false)) {
            return false
        }
        // endTime is the value DialogUtil.getDayStart gives for the install time with an offset of
        // 7; it is the cut-off for the free-trial offer.
        val endTime = DialogUtil.getDayStart(DataStore.getInstallTime(), 7).time
        val currentTime = System.currentTimeMillis()
        if (currentTime > endTime) {
            // Persists the cut-off once it is passed, so later calls return at the flag check
            // without reading the install time again.
            SharedPrefsUtil.putBoolean(context, "pay_config", "free_pay_dialog_never_pop", true)
            return false
        }
        // 1 天内只弹出一次
        val lsatPopTime = SharedPrefsUtil.getLong(context, "pay_config", "lsat_pop_free_pay_dialog_time", 0L)
        val currentTimeDay = DialogUtil.getDayStart(currentTime, 0).time
        // With the default stored value 0, any real day start is larger, so the first call in the
        // window returns true. A time stored later than today's day start returns false until the
        // next day's start exceeds it.
        return currentTimeDay > lsatPopTime
    }

    /**
     * onCancel defaults to a no-op. It runs when the close icon is tapped and when the dialog is
     * cancelled, but not after a subscribe click.
     */
    fun showPayDialogOfType(activity: Activity?, payDialogType: Int, onCancel: () -> Unit = {}) {
        if (DialogUtil.isActivityInvalid(activity)) {
            return
        }
        // This bare expression smart-casts activity to non-null for the rest of the method,
        // relying on the validity check above.
        activity!!
        ProductConfigUtil.vipUiShow()
        // Dismisses the currently tracked dialog before building a new one, so two pay dialogs are
        // not stacked.
        dismiss()
        SequenceCounter.setCounterA(payDialogType)
        val payDialog = Dialog(activity, R.style.pop_custom_dialog_theme)
        // The layout is picked by an A/B flag; both layouts must contain every id looked up below,
        // or findViewById returns null and the non-null uses will throw.
        val dialogView = ResourceUtils.inflateLayout(
            activity,
            if (AbTestHelper.isAlwaysEnabled()) R.layout.dialog_pay_fq else R.layout.dialog_pay
        )
        payDialog.setContentView(dialogView)
        DialogUtil.setupWindow(payDialog)

        val ivClose = dialogView.findViewById<View>(R.id.iv_close)
        val ivCrown = dialogView.findViewById<ImageView>(R.id.iv_crown)
        val ivFreeSign = dialogView.findViewById<View>(R.id.iv_free_sign)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
        val llPayCard = dialogView.findViewById<View>(R.id.ll_pay_card)
        val tvMonthPrice = dialogView.findViewById<TextView>(R.id.tv_price_month)
        val tvQuarterPrice = dialogView.findViewById<TextView>(R.id.tv_price_quarter)
        val tvQuarterOrigin = dialogView.findViewById<TextView>(R.id.tv_price_quarter_origin)
        val tvAnnualPrice = dialogView.findViewById<TextView>(R.id.tv_price_annual)
        val tvAnnualOrigin = dialogView.findViewById<TextView>(R.id.tv_price_annual_origin)
        val tvMonthFreeContent = dialogView.findViewById<TextView>(R.id.tv_content_month_free)
        val tvMonthFreePrice = dialogView.findViewById<TextView>(R.id.tv_price_month_free)
        val tvPaymentCycle = dialogView.findViewById<TextView>(R.id.tv_payment_cycle)
        val llMonthPay = dialogView.findViewById<View>(R.id.ll_month_pay)
        val llQuarterPayCard = dialogView.findViewById<View>(R.id.ll_quarter_pay)
        val rlQuarterPay = dialogView.findViewById<View>(R.id.rl_quarter_pay)
        val llAnnualPayCard = dialogView.findViewById<View>(R.id.ll_annual_pay)
        val rlAnnualPay = dialogView.findViewById<View>(R.id.rl_annual_pay)
        val llMonthFreePay = dialogView.findViewById<View>(R.id.ll_month_free_pay)
        val ivProcess = dialogView.findViewById<ImageView>(R.id.iv_process)
        val tvHint = dialogView.findViewById<TextView>(R.id.tv_hint)
        val btnPay = dialogView.findViewById<TextView>(R.id.btn_pay)
        val tvAnnualDiscount = dialogView.findViewById<TextView>(R.id.tv_annual_discount)
        val tvQuarterDiscount = dialogView.findViewById<TextView>(R.id.tv_quarter_discount)
        val tvContentMonth = dialogView.findViewById<View>(R.id.tv_content_month)
        val tvContentQuarter = dialogView.findViewById<View>(R.id.tv_content_quarter)
        val tvContentAnnual = dialogView.findViewById<View>(R.id.tv_content_annual)
        PriceDisplayUtil.initDiscounts(activity, tvQuarterDiscount, tvAnnualDiscount)
        val tvBottomHint = dialogView.findViewById<TextView>(R.id.tv_bottom_hint)
        // Maps types to variants: 13 is free trial, 9 and 19 are expired, 15 is no-ad VIP, and any
        // other type gets the default text.
        val isFreePay = payDialogType == 13
        val isExpired = payDialogType == 9 || payDialogType == 19
        val isVipNoAd = payDialogType == 15
        val disabledOptionQ = AbTestHelper.isDisabledOptionQ()
        // The hint first shows default_price and is rewritten with the trial's recurring price
        // once products load. The yearly string is used when option Q is disabled.
        val bottomHintRes = if (disabledOptionQ) {
            R.string.yearly_free_pay_dialog_bottom_hint
        } else {
            R.string.mothly_free_pay_dialog_bottom_hint
        }
        // Only the free-trial variant shows the free sign; every other branch hides it.
        if (isFreePay) {
            GuideOverlayHelper.visible(ivFreeSign)
            tvContent.setText(R.string.content_pay_dialog_free_trial)
            btnPay.setText(R.string.free_pay_start_billing_btn)
            tvBottomHint.setText(ResourceUtils.getStringFormatted(activity, bottomHintRes, activity.getString(R.string.default_price)))
            tvBottomHint.gravity = Gravity.CENTER_HORIZONTAL
            // With option Q disabled, the trial card is relabelled as annual to match the yearly
            // trial product chosen in onProductsQueried.
            if (disabledOptionQ) {
                tvMonthFreeContent.setText(R.string.annual)
                tvPaymentCycle.setText(R.string.yearly_description)
            }
        } else if (isExpired) {
            ivCrown.setImageResource(R.drawable.vip_sign_silver)
            tvContent.setText(R.string.content_pay_dialog_expired)
            GuideOverlayHelper.gone(ivFreeSign)
        } else if (isVipNoAd) {
            tvContent.setText(R.string.content_pay_dialog_vip_no_ad)
            GuideOverlayHelper.gone(ivFreeSign)
        } else {
            GuideOverlayHelper.gone(ivFreeSign)
        }

        // The controller is not stored in a field. It stays reachable through the pay button
        // listener, which captures it, and it starts loading at once.
        PayDialogController(
            isFreePay,
            btnPay,
            payDialog,
            llPayCard,
            llMonthFreePay,
            ivProcess,
            llMonthPay,
            activity,
            disabledOptionQ,
            tvMonthFreePrice,
            tvBottomHint,
            bottomHintRes,
            tvMonthPrice,
            tvQuarterPrice,
            tvAnnualPrice,
            tvQuarterOrigin,
            tvQuarterDiscount,
            tvAnnualOrigin,
            tvAnnualDiscount,
            tvHint,
            tvContentMonth,
            llQuarterPayCard,
            tvContentQuarter,
            llAnnualPayCard,
            tvContentAnnual
        ).setupAndQuery()
        // Closing with the icon goes through dismiss, not cancel, so onPayCancelClick calls
        // onCancel itself.
        ivClose.setOnClickListener { view ->
            onPayCancelClick(payDialog, onCancel, payDialogType, view)
        }
        // With outside touches ignored, only the back key cancels the dialog.
        payDialog.setCanceledOnTouchOutside(false)
        payDialog.setOnCancelListener { onPayDialogCancel(onCancel, it) }
        payDialog.setOnDismissListener { onPayDialogDismiss(it) }
        // Registered before showing, so a later showPayDialogOfType call can dismiss this
        // instance.
        setDialog(payDialog)
        DialogUtil.showSafely(payDialog)
        // 上报显示支付弹框事件
        EventReporter.report(activity, "pay_dialog_show", mutableMapOf(
            "dialog_type" to when (payDialogType) {
                // Only types 10 and 13 get their own labels; all other types are reported as
                // "other".
                10 -> "normal"
                13 -> "free_trial"
                else -> "other"
            }
        ))
        // 上报弹框显示事件
        Analytics.track("da_show_vip_popup") { showPopupParams() }
    }

    /**
     * Owns one dialog instance's plan selection and loaded products. Calling it as a function
     * (invoke) re-runs setupAndQuery.
     */
    class PayDialogController(
        private val isFreePay: Boolean,
        private val btnPay: TextView,
        private val payDialog: Dialog,
        private val llPayCard: View,
        private val llMonthFreePay: View,
        private val ivProcess: ImageView,
        private val llMonthPay: View,
        private val activity: Activity,
        private val disabledOptionQ: Boolean,
        private val tvMonthFreePrice: TextView,
        private val tvBottomHint: TextView,
        private val bottomHintRes: Int,
        private val tvMonthPrice: TextView,
        private val tvQuarterPrice: TextView,
        private val tvAnnualPrice: TextView,
        private val tvQuarterOrigin: TextView,
        private val tvQuarterDiscount: TextView,
        private val tvAnnualOrigin: TextView,
        private val tvAnnualDiscount: TextView,
        private val tvHint: TextView,
        private val tvContentMonth: View,
        private val llQuarterPayCard: View,
        private val tvContentQuarter: View,
        private val llAnnualPayCard: View,
        private val tvContentAnnual: View
    ) : () -> Unit {
        /**
         * Tags compared in getSelectedProduct and assigned by the card click listeners.
         */
        private val PAY_CARD_TAG_MONTH = 1
        private val PAY_CARD_TAG_ANNUAL = 2
        private val PAY_CARD_TAG_QUARTER = 3
        /**
         * Defaults to the monthly card, so subscribing without tapping a card buys the monthly
         * product if it loaded.
         */
        private var selectedPayCardTag = PAY_CARD_TAG_MONTH
        /**
         * All four stay null until onProductsQueried finds the matching product, and each missing
         * one remains null.
         */
        private var trialProduct: ProductInfo? = null
        private var monthlyProduct: ProductInfo? = null
        private var annualProduct: ProductInfo? = null
        private var quarterlyProduct: ProductInfo? = null
        /**
         * In the free-trial variant, card selection is ignored and the trial product is returned.
         * A null result makes launchBilling show a toast instead of billing.
         */
        private fun getSelectedProduct(): ProductInfo? {
            return if (isFreePay) {
                trialProduct
            } else {
                when (selectedPayCardTag) {
                    PAY_CARD_TAG_MONTH -> monthlyProduct
                    PAY_CARD_TAG_QUARTER -> quarterlyProduct
                    PAY_CARD_TAG_ANNUAL -> annualProduct
                    else -> null
                }
            }
        }
        /**
         * Hides both card containers and disables the pay button, so nothing can be bought while
         * the query is in flight.
         */
        private fun showLoading() {
            btnPay.isEnabled = false
            GuideOverlayHelper.gone(llPayCard)
            GuideOverlayHelper.gone(llMonthFreePay)
            GuideOverlayHelper.visible(ivProcess)
            // The monthly card is left disabled here and restoreLoadedState does not re-enable it,
            // which matches the disabled "selected" look that the card listeners use for the
            // default monthly tag.
            llMonthPay.isEnabled = false
            llMonthFreePay.isEnabled = false
            val animation = AnimationUtils.loadAnimation(activity, R.anim.progress_animator)
            ivProcess.startAnimation(animation)
        }
        /**
         * The button stays disabled and the cards stay hidden. Only the hint shows, until
         * setupAndQuery runs again.
         */
        private fun showLoadFailed() {
            btnPay.isEnabled = false
            ivProcess.clearAnimation()
            GuideOverlayHelper.gone(ivProcess)
            GuideOverlayHelper.visible(tvHint)
        }
        /**
         * The click listener is bound before querying, but showLoading disables the button until
         * results arrive.
         */
        fun setupAndQuery() {
            PayStatisticUtil.trackMainButtonShow(isFreePay)
            btnPay.setOnClickListener { view ->
                onSubscribeClick(payDialog, this, view)
            }
            queryProducts()
        }
        /**
         * Dismisses first, which fires the dismiss listener and clears the tracker; billing still
         * uses the controller's own activity reference.
         */
        private fun onSubscribeClick(dialog: Dialog, controller: PayDialogController, view: View) {
            DialogUtil.dismissSafely(dialog)
            SequenceCounter.setCounterB(5)
            PayStatisticUtil.trackPayClick()
            controller.launchBilling()
        }
        /**
         * Asks the billing manager for details on every sku id the repository lists; the callback
         * receives the result and product list.
         */
        private fun queryProducts() {
            showLoading()
            BillingManager.getInstance().queryProductDetails(
                ProductRepository.getInstance().getSkuIds()
            ) { billingResult, productList ->
                onProductsQueried(billingResult, productList)
            }
        }
        /**
         * Returns early if the user closed the dialog before results arrived, so hidden views are
         * not updated.
         */
        private fun onProductsQueried(billingResult: BillingResult, productList: List<ProductInfo>) {
            if (!payDialog.isShowing) {
                return
            }
            val productRepository = ProductRepository.getInstance()
            // 查询失败时使用缓存的商品
            val products = if (BillingResultUtil.isSuccess(billingResult)) {
                productList
            } else {
                val cachedProducts = productRepository.getCachedProducts()
                if (cachedProducts.isEmpty()) {
                    showLoadFailed()
                    return
                }
                cachedProducts
            }
            if (isFreePay) {
                // Picks the yearly trial when option Q is disabled, otherwise the monthly trial.
                // If none matches, the default price text stays and a pay click shows the failure
                // toast.
                val product = if (disabledOptionQ) {
                    productRepository.getYearlyTrialProduct(products)
                } else {
                    productRepository.getMonthlyTrialProduct(products)
                }
                trialProduct = product
                if (product != null) {
                    tvMonthFreePrice.setText(product.getPrice())
                    tvBottomHint.setText(ResourceUtils.getStringFormatted(activity, bottomHintRes, product.getRecurringPrice()))
                }
            } else {
                // Each plan is looked up on its own, so a missing product leaves only its own card
                // without a price.
                val monthly = productRepository.getMonthlyProduct(products)
                monthlyProduct = monthly
                if (monthly != null) {
                    tvMonthPrice.setText(monthly.getPrice())
                }
                val quarterly = productRepository.getQuarterlyProduct(products)
                quarterlyProduct = quarterly
                if (quarterly != null) {
                    tvQuarterPrice.setText(quarterly.getPrice())
                }
                val annual = productRepository.getAnnualProduct(products)
                annualProduct = annual
                if (annual != null) {
                    tvAnnualPrice.setText(annual.getPrice())
                }
                // Receives the fields after assignment, so null products are passed through as
                // they are; the two nulls fill slots that this dialog does not provide.
                PriceDisplayUtil.showPrices(
                    activity,
                    monthlyProduct,
                    quarterlyProduct,
                    annualProduct,
                    tvQuarterOrigin,
                    null,
                    tvQuarterDiscount,
                    tvAnnualOrigin,
                    null,
                    tvAnnualDiscount
                )
            }
            // Runs even if some products were not found, re-enabling the pay button.
            restoreLoadedState()
        }
        /**
         * Events are reported right after the billing flow is started, before any purchase result
         * is known.
         */
        private fun launchBilling() {
            val selectedProduct = getSelectedProduct()
            if (selectedProduct == null) {
                ToastUtil.show(activity, R.string.launch_billing_fail_hint)
            } else {
                BillingManager.getInstance().launchBillingFlow(activity, selectedProduct) { billingResult, purchase ->
                    onPurchaseResult(activity, selectedProduct, isFreePay, billingResult, purchase)
                }
                // 点击弹框中产品事件
                EventReporter.report(activity, "vip_dialog_package_click", mutableMapOf(
                    "sku_id" to selectedProduct.getSkuId(),
                    "sku_name" to PayStatisticUtil.getSubscriptionPeriod(selectedProduct),
                ))
                // 上报弹框按钮点击事件
                Analytics.track("da_click_popup_subscribe") { purchaseParams(selectedProduct) }
            }
        }
        private fun purchaseParams(product: ProductInfo) = mapOf(
            "refer" to ReferUtil.getRefer(),
            "sku_id" to product.getSkuId()
        )
        /**
         * Shows the trial card or the plan cards depending on the variant, and binds card clicks
         * only now, after loading.
         */
        private fun restoreLoadedState() {
            btnPay.isEnabled = true
            ivProcess.clearAnimation()
            GuideOverlayHelper.gone(ivProcess)
            if (isFreePay) {
                GuideOverlayHelper.visible(llMonthFreePay)
            } else {
                GuideOverlayHelper.visible(llPayCard)
            }
            bindCardClicks()
        }
        private fun bindCardClicks() {
            setCardClickListener(PAY_CARD_TAG_MONTH, llMonthPay, tvContentMonth, tvMonthPrice)
            setCardClickListener(PAY_CARD_TAG_QUARTER, llQuarterPayCard, tvContentQuarter, tvQuarterPrice)
            setCardClickListener(PAY_CARD_TAG_ANNUAL, llAnnualPayCard, tvContentAnnual, tvAnnualPrice)
        }
        /**
         * rootView, contentView and priceView must be among the three card, content and price
         * views held here, because selection is marked by identity comparison.
         */
        private fun setCardClickListener(
            payCardTag: Int,
            rootView: View,
            contentView: View,
            priceView: View
        ) {
            // Example: tapping the annual card sets the tag to 2, disables llAnnualPayCard,
            // tvContentAnnual and tvAnnualPrice, and enables the other six. A disabled view gets
            // no click, so tapping the selected card again does nothing.
            rootView.setOnClickListener {
                // 被点击的卡片置为不可用（选中）状态，其余恢复可用
                selectedPayCardTag = payCardTag
                llMonthPay.isEnabled = llMonthPay !== rootView
                llQuarterPayCard.isEnabled = llQuarterPayCard !== rootView
                llAnnualPayCard.isEnabled = llAnnualPayCard !== rootView
                tvContentMonth.isEnabled = tvContentMonth !== contentView
                tvContentQuarter.isEnabled = tvContentQuarter !== contentView
                tvContentAnnual.isEnabled = tvContentAnnual !== contentView
                tvMonthPrice.isEnabled = tvMonthPrice !== priceView
                tvQuarterPrice.isEnabled = tvQuarterPrice !== priceView
                tvAnnualPrice.isEnabled = tvAnnualPrice !== priceView
            }
        }
        override fun invoke() {
            setupAndQuery()
        }
    }

    /**
     * A null purchase is counted as a cancel. billingResult is not read here.
     */
    private fun onPurchaseResult(
        activity: Activity,
        product: ProductInfo,
        isFreePay: Boolean,
        billingResult: BillingResult,
        purchase: Purchase?
    ) {
        if (purchase == null) {
            PayStatisticUtil.onPayCancel(activity, product)
            return
        } else {
            // 上报订阅支付成功
            PayStatisticUtil.onPaySuccess(activity, purchase, product)

            PayStatisticUtil.onPayStart(activity, product)

            // Refreshes VIP status before server verification is started.
            VipUtils.refreshVip(activity)
            if (isFreePay) {
                // Writing the pop time here is what makes shouldShowFreePayDialog return false for
                // the rest of that day.
                SharedPrefsUtil.putLong(activity, "pay_config", "lsat_pop_free_pay_dialog_time", System.currentTimeMillis())
                showTrialSuccessDialog(activity)
            }
            // Verification runs last, after the local VIP refresh and the trial dialog.
            PurchaseManager.verifyPurchase(activity, purchase)
        }
    }

    /**
     * This dialog is not registered with the tracker, so a later dismiss() call does not close it.
     */
    private fun showTrialSuccessDialog(activity: Activity) {
        var trialSuccessDialog = Dialog(activity, R.style.pop_custom_dialog_theme)
        var dialogView = ResourceUtils.inflateLayout(activity, R.layout.dialog_free_trial_success)
        trialSuccessDialog.setContentView(dialogView)
        dialogView.findViewById<View>(R.id.iv_close).setOnClickListener { view -> onCloseClick(trialSuccessDialog, view) }
        dialogView.findViewById<View>(R.id.btn_ok).setOnClickListener { view -> onOkClick(trialSuccessDialog, view) }
        DialogUtil.showSafely(trialSuccessDialog)
    }
    /**
     * Both the close icon and the OK button only dismiss the success dialog.
     */
    private fun onCloseClick(trialSuccessDialog: Dialog, view: View) {
        DialogUtil.dismissSafely(trialSuccessDialog)
    }
    private fun onOkClick(trialSuccessDialog: Dialog, view: View) {
        DialogUtil.dismissSafely(trialSuccessDialog)
    }
    /**
     * Built inside the Analytics lambda, so the refer value is read when the event is tracked.
     */
    private fun cancelClickParams() = mapOf(
        "refer" to ReferUtil.getRefer()
    )

    /**
     * Only this close-icon path sets the user-cancel flag and emits the dialog type on the close
     * flow; the back-key cancel path does neither.
     */
    private fun onPayCancelClick(payDialog: Dialog, onCancel: () -> Unit, payDialogType: Int, view: View) {
        DialogUtil.dismissSafely(payDialog)
        ReferUtil.userCancelPayDialog = true
        // emit suspends, so it runs in a launched coroutine; onCancel below may run before the
        // value is delivered.
        CoroutineLauncher.launch {
            VipStatusFlow.getPayDialogCloseFlow().emit(payDialogType)
        }
        onCancel.invoke()
        // 上报弹框取消事件
        Analytics.track("da_cancel_vip_popup") { cancelClickParams() }
    }
    private fun cancelDismissParams() = mapOf(
        "refer" to ReferUtil.getRefer()
    )

    /**
     * Handles back-key cancellation. Android then also dismisses the dialog, so onPayDialogDismiss
     * calls clearDialog a second time.
     */
    private fun onPayDialogCancel(onCancel: () -> Unit, it: DialogInterface) {
        clearDialog()
        onCancel.invoke()
        // 上报弹框取消事件
        Analytics.track("da_cancel_vip_popup") { cancelDismissParams() }
    }
    /**
     * Runs for every dismissal, including the one made by a subscribe click, so the tracker drops
     * the closed dialog.
     */
    private fun onPayDialogDismiss(it: DialogInterface) {
        clearDialog()
    }
}
