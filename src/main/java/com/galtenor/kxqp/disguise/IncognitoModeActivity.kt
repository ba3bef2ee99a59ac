/*
 * Shows an intro layout while the calculator disguise is off, and a management layout while it is
 * on, with the management layout gated behind a password check. refreshUi does the central work:
 * it reads whether the disguise is active, picks a layout, and starts IncognitoPasswordActivity in
 * "verify" mode when the disguise is on but this instance has not yet been verified. Results of
 * each password screen return through onActivityResult, keyed by three request codes. The fields
 * verified, introShown and manageShown are shared by refreshUi, the result handler and the disable
 * dialog.
 */
package com.galtenor.kxqp.disguise

import analytics.Analytics
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.DialogUtil
import app.disguise.CalculatorDisguise

class IncognitoModeActivity : BaseFragmentActivity() {
    companion object {
        /**
         * Each IncognitoPasswordActivity launch uses its own code so that onActivityResult can
         * tell which flow returned.
         */
        private const val REQUEST_VERIFY_PASSWORD = 1001
        private const val REQUEST_ENABLE_PASSWORD = 1002
        private const val REQUEST_CHANGE_PASSWORD = 1003

        // Clicks on the same view within this interval are ignored.
        private const val CLICK_INTERVAL_MS = 300L

        fun start(context: Context) {
            context.startActivity(Intent(context, IncognitoModeActivity::class.java))
        }
    }

    private lateinit var layoutIntro: View
    private lateinit var layoutManage: View

    // Remember that we've passed the password gate in this visit, so that subsequent
    // refreshUi triggered by enable/disable/change-pwd callbacks don't re-prompt.
    private var verified = false

    // Guards "show event fires at most once per Activity lifecycle".
    private var introShown = false
    private var manageShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing before setContentView means the lateinit layouts are never assigned, which is
        // why the method returns here instead of continuing.
        if (!CalculatorDisguise.isDisguiseSupported(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_incognito_mode)

        layoutIntro = findViewById(R.id.layout_incognito_intro)
        layoutManage = findViewById(R.id.layout_incognito_manage)

        findViewById<TextView>(R.id.tv_title).setText(R.string.incognito_mode_title)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        // Each debounce timestamp is a local captured by its own listener, so every button has an
        // independent window. For example, with clicks at 1000 and 1200 ms the second is dropped
        // (200 < 300), while a click at 1400 ms passes (400 ms after the last accepted one).
        // Math.abs also drops a click if the clock moved backwards by less than 300 ms.
        var lastEnableClick = 0L
        findViewById<View>(R.id.btn_incognito_enable).setOnClickListener {
            val now = System.currentTimeMillis()
            if (Math.abs(now - lastEnableClick) < CLICK_INTERVAL_MS) return@setOnClickListener
            lastEnableClick = now
            Analytics.logEvent("da_click_incognito_enable")
            IncognitoPasswordActivity.start(this, "set", REQUEST_ENABLE_PASSWORD)
        }
        var lastDisableClick = 0L
        findViewById<View>(R.id.btn_incognito_disable).setOnClickListener {
            val now = System.currentTimeMillis()
            if (Math.abs(now - lastDisableClick) < CLICK_INTERVAL_MS) return@setOnClickListener
            lastDisableClick = now
            showTipsDialog()
        }
        var lastChangePwdClick = 0L
        findViewById<View>(R.id.btn_incognito_change_pwd).setOnClickListener {
            val now = System.currentTimeMillis()
            if (Math.abs(now - lastChangePwdClick) < CLICK_INTERVAL_MS) return@setOnClickListener
            lastChangePwdClick = now
            IncognitoPasswordActivity.start(this, "change", REQUEST_CHANGE_PASSWORD)
        }

        refreshUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK, including backing out of the password screen,
            // closes the activity, so the management layout is reached only through a successful
            // check.
            REQUEST_VERIFY_PASSWORD -> {
                if (resultCode == Activity.RESULT_OK) {
                    verified = true
                    refreshUi()
                } else {
                    finish()
                }
            }
            // Refreshes whatever the result code is. verified is normally still false here, so if
            // the disguise became active, refreshUi then asks for verification.
            REQUEST_ENABLE_PASSWORD -> refreshUi()
            REQUEST_CHANGE_PASSWORD -> {
                // A password change does not alter the disguise state, so no refresh is needed and
                // only success is reported.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, R.string.incognito_password_changed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun refreshUi() {
        // Whether the disguise is enabled is read fresh on every call rather than cached, so the
        // layout follows the current disguise state.
        val enabled = CalculatorDisguise.isDisguiseActive(this)
        // Enabled state passes through the verify gate first; we only fire show once verified.
        if (!enabled) {
            layoutIntro.visibility = View.VISIBLE
            layoutManage.visibility = View.GONE
            if (!introShown) {
                introShown = true
                Analytics.logEvent("da_show_incognito_intro")
            }
            return
        }

        // verified is set only by a RESULT_OK verify result, so every new instance of this
        // activity prompts again.
        if (!verified) {
            // Hide both layouts until the password gate resolves.
            layoutIntro.visibility = View.GONE
            layoutManage.visibility = View.GONE
            IncognitoPasswordActivity.start(this, "verify", REQUEST_VERIFY_PASSWORD)
            return
        }

        layoutIntro.visibility = View.GONE
        layoutManage.visibility = View.VISIBLE
        if (!manageShown) {
            manageShown = true
            Analytics.logEvent("da_show_incognito_manage")
        }
    }

    /**
     * Asks for confirmation before disabling the disguise, and is reached from the disable button.
     */
    private fun showTipsDialog() {
        var dialog = Dialog(this, R.style.pop_custom_dialog_theme)
        dialog.setContentView(R.layout.dialog_incognito_tips)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The window may be null, in which case the dialog keeps its theme defaults; otherwise it
        // is stretched to full width and centered vertically.
        dialog.window?.let {
            it.setBackgroundDrawable(ColorDrawable(ResourceUtils.getColorValue(this, R.color.dialog_bg_color)))
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
        var lastCancelClick = 0L
        dialog.findViewById<View>(R.id.btn_incognito_tips_cancel).setOnClickListener {
            val now = System.currentTimeMillis()
            if (Math.abs(now - lastCancelClick) < CLICK_INTERVAL_MS) return@setOnClickListener
            lastCancelClick = now
            DialogUtil.dismiss(dialog)
        }
        var lastOkClick = 0L
        dialog.findViewById<View>(R.id.btn_incognito_tips_ok).setOnClickListener {
            val now = System.currentTimeMillis()
            if (Math.abs(now - lastOkClick) < CLICK_INTERVAL_MS) return@setOnClickListener
            lastOkClick = now
            // The dialog is dismissed before the disable attempt, so it closes whether or not
            // disabling succeeds.
            DialogUtil.dismiss(dialog)
            // Only a true result resets verified and switches back to the intro layout; on false
            // the management layout stays as it is.
            if (CalculatorDisguise.disableIncognito(this)) {
                // Re-gate on next enable attempt; reset so we don't treat the session as verified.
                verified = false
                refreshUi()
            }
        }
        DialogUtil.show(dialog)
    }
}
