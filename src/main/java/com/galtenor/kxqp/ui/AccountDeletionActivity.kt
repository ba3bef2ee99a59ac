/*
 * Shows the signed-in account's status and offers subscription management and account deletion.
 * initViews fills the nickname, the VIP expiry or no-VIP text and a crown icon from stored config,
 * then wires the subscription button and the deletion button. Deletion runs confirm dialog,
 * network check, loading dialog, then a coroutine that sends the stored Gmail address and purchase
 * token to the logout endpoint. On a successful reply it resets the purchase cache and opens
 * MainActivity. onResume also lets PurchaseManager open MainActivity through its callback.
 */
package com.galtenor.kxqp.ui

import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import analytics.Analytics
import app.ext.dismissDialog
import app.ext.hideView
import app.ext.launchCoroutine
import app.ext.showDialog
import app.ext.showView
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import app.network.ApiClient
import app.spconfig.SpConfigRepository
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.PurchaseManager
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.TimeUtils
import com.galtenor.kxqp.util.VipUtils
import com.brabezo.home.grid.CustomDialogFactory
import com.brabezo.home.grid.MainActivity
import org.json.JSONObject

class AccountDeletionActivity : BaseActivity() {

    /**
     * Set to this in onCreate before initViews runs, so every listener and the coroutine can use
     * it.
     */
    private lateinit var activityContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityContext = this
        setContentView(R.layout.activity_account_deletion)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume rather than once in onCreate; when PurchaseManager invokes the
        // lambda, MainActivity opens while this activity stays in the back stack.
        PurchaseManager.handleCallback(this) {
            startActivity(Intent(activityContext, MainActivity::class.java))
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).setText(R.string.account_deletion_title)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val tvNickname = findViewById<TextView>(R.id.tv_nickname)
        val tvStatus = findViewById<TextView>(R.id.tv_status)
        val ivVipSign = findViewById<ImageView>(R.id.iv_vip_sign)
        val isVip = VipUtils.isVip(activityContext)
        // The nickname and status text are filled only on this branch; otherwise both keep
        // whatever the layout defines, though the crown and text size below still update.
        if (SpConfigRepository.isFirstLaunch(activityContext)) {
            val token = SpConfigRepository.getUserToken(activityContext)
            if (TextUtils.isEmpty(token)) {
                hideView(tvNickname)
            } else {
                showView(tvNickname)
                tvNickname.setText(token)
            }
            if (isVip) {
                val expireTime = SpConfigRepository.getVipExpireTime(activityContext)
                if (expireTime != 0L) {
                    // The stored expiry is treated as seconds and scaled to milliseconds; 0 means
                    // no known expiry and shows the dashed placeholder instead.
                    val dateTime = TimeUtils.formatDate("yyyy.MM.dd", expireTime * 1_000)
                    tvStatus.text = activityContext.getString(R.string.expire_on_time).format(dateTime)
                } else {
                    tvStatus.text = activityContext.getString(R.string.expire_on_time).format("----.--.--")
                }
            } else {
                tvStatus.setText(R.string.status_no_vip)
            }
        }
        // VIP takes precedence: a gold crown for VIP, silver when only auto-renew is set, hidden
        // otherwise.
        if (isVip) {
            ivVipSign.visibility = View.VISIBLE
            ivVipSign.setImageResource(R.drawable.crown_gold)
        } else if (SpConfigRepository.isAutoRenew(activityContext)) {
            ivVipSign.visibility = View.VISIBLE
            ivVipSign.setImageResource(R.drawable.crown_silver)
        } else {
            ivVipSign.visibility = View.GONE
        }

        // The status line grows to 18sp only when it stands alone, that is when both the nickname
        // and the crown report GONE.
        if (tvNickname.visibility == View.GONE && ivVipSign.visibility == View.GONE) {
            tvStatus.setTextSize(18f)
        } else {
            tvStatus.setTextSize(14f)
        }

        findViewById<View>(R.id.tv_sub_manager).setOnClickListener(object : View.OnClickListener {
            // Per-listener state; starting at 0 lets the first click through. Math.abs also drops
            // a click when the clock moved back by less than 300 ms.
            private var lastClickTime: Long = 0
            override fun onClick(v: View) {
                // ignore clicks that come within 300 ms of the previous one
                val curTime = System.currentTimeMillis()
                if (Math.abs(curTime - lastClickTime) < 300) {
                    return
                }
                lastClickTime = curTime
                startActivity(
                    Intent(activityContext, SubManagerActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        activityContext,
                        R.anim.slide_left_in,
                        R.anim.slide_left_out
                    ).toBundle()
                )
            }
        })
        findViewById<TextView>(R.id.tv_account_deletion).setOnClickListener { showConfirmDialog(activityContext) }
    }

    private fun showConfirmDialog(context: Context) {
        showDialog(
            CustomDialogFactory.Params()
                .setTitle(context.getString(R.string.account_deletion_title))
                .setContent(context.getString(R.string.account_deletion_confrim_dialog_content))
                .setLeftText(context.getString(R.string.dialog_obb_cancel))
                .setRightText(context.getString(R.string.ok))
                .setButtonCallback(object : CustomDialogFactory.ButtonCallback {
                    // onPositive only closes the dialog; the deletion request starts from
                    // onNegative.
                    override fun onPositive(dialog: Dialog) {
                        dismissDialog(dialog)
                    }

                    override fun onNegative(dialog: Dialog) {
                        dismissDialog(dialog)
                        requestAccountDeletion(context)
                    }
                })
                .build(context)
        )
    }

    private fun requestAccountDeletion(context: Context) {
        // Checked before the loading dialog appears, so an offline tap shows a toast and leaves no
        // dialog to dismiss.
        if (!NetworkHelper.isNetworkConnected()) {
            ToastUtil.show(context, R.string.obb_download_fetch_config_error_network)
            return
        }

        val loadingDialog = LoadingDialogs.getInstance()
            .showLoading(
                activityContext,
                ResourceUtils.getStringById(activityContext, R.string.uploading),
                false
            )

        // The request body carries the stored Gmail address and purchase token; both exit paths
        // dismiss the loader through runOnUiThread before doing anything else.
        launchCoroutine {
            try {
                val requestData = JSONObject().apply {
                    put("gmail", SpConfigRepository.getGmailAddress(context))
                    put("purchaseToken", SpConfigRepository.getPurchaseToken(context))
                }
                val responseData = ApiClient.secureService.logout(requestData)
                "accountDeletion: onSuccess: responseData = $responseData"
                runOnUiThread {
                    dismissDialog(loadingDialog)
                }
                // A reply that is not a success only closes the loader, with no toast and no
                // navigation. On success the purchase cache is reset before MainActivity opens,
                // and the analytics event is logged last.
                if (responseData.isSuccess()) {
                    PurchaseManager.resetPurchaseCache(context)
                    ToastUtil.show(context, R.string.account_deletion_success)
                    startActivity(Intent(activityContext, MainActivity::class.java))
                    Analytics.logEvent("da_account_deletion_success")
                }
            } catch (throwable: Throwable) {
                "requestServer: onError: throwable = $throwable"
                // Catches every Throwable, including one thrown by the success steps after the
                // loader was already dismissed, and then shows the generic network error toast.
                runOnUiThread {
                    dismissDialog(loadingDialog)
                }
                ToastUtil.show(context, R.string.network_error_later)
            }
        }
    }

    companion object
}
