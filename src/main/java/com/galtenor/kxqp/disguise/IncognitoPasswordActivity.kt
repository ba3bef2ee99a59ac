/*
 * Collects a four-digit PIN through a hidden EditText that is mirrored onto four dot views, then
 * acts on it according to the "mode" extra. In "set" and "change" mode it asks the user to
 * remember the PIN in a dialog before enabling or changing it through CalculatorDisguise, and in
 * "verify" mode it checks the PIN against the stored one. The text watcher is the single entry
 * point: it filters the input, redraws the dots and, once four digits exist and nothing is
 * pending, passes the PIN to handleSubmittedPin. The busy flag is set on submission and cleared on
 * each path that resets the input. Callers read RESULT_OK or RESULT_CANCELED under their request
 * code.
 */
package com.galtenor.kxqp.disguise

import analytics.Analytics
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.DialogUtil
import app.disguise.CalculatorDisguise
import kotlin.jvm.internal.Ref

/**
 * 隐身密码设置/修改/校验页面。
 * 通过 mode 区分：set / change / verify。
 */
class IncognitoPasswordActivity : BaseFragmentActivity() {

    companion object IncognitoPasswordLauncher {
        /**
         * 启动密码页面。
         * @param activity 来源 Activity
         * @param mode "set" / "change" / "verify"
         * @param requestCode 对应请求码
         */
        fun start(activity: FragmentActivity, mode: String, requestCode: Int) {
            val intent = Intent(activity, IncognitoPasswordActivity::class.java)
            intent.putExtra("mode", mode)
            // The caller gets RESULT_OK after a successful change or verify, and RESULT_CANCELED
            // from the back arrow.
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var mode: String = "set"
    private lateinit var pinViews: List<TextView>
    private lateinit var etPin: EditText
    private lateinit var tvError: TextView
    /**
     * Blocks a second submission while a dialog or check for the current PIN is still pending.
     */
    private var busy: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means "set". An unknown string such as "foo" also gets the set title,
        // but handleSubmittedPin only clears busy for it.
        mode = intent.getStringExtra("mode") ?: "set"
        setContentView(R.layout.activity_incognito_password)

        val titleRes = when (mode) {
            "verify" -> R.string.incognito_password_verify_title
            "change" -> R.string.incognito_password_change_title
            else -> R.string.incognito_password_set_title
        }
        if (mode == "set") {
            Analytics.log("da_show_incognito_set_pwd")
        }
        findViewById<TextView>(R.id.tv_title).setText(titleRes)
        findViewById<View>(R.id.iv_back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        pinViews = listOf(
            findViewById(R.id.tv_pin_0),
            findViewById(R.id.tv_pin_1),
            findViewById(R.id.tv_pin_2),
            findViewById(R.id.tv_pin_3),
        )
        etPin = findViewById(R.id.et_incognito_pin)
        tvError = findViewById(R.id.tv_incognito_password_error)
        // The dots are display only, so tapping them or any empty area refocuses the hidden field
        // and reopens the keyboard.
        pinViews.forEach { it.setOnClickListener { showKeyboard() } }
        findViewById<View>(android.R.id.content).setOnClickListener { showKeyboard() }

        etPin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val rawText = s?.toString().orEmpty()
                // Example: pasting "12a345" keeps only digits and the first four, giving "1234".
                val filteredText = rawText.filter { it.isDigit() }.take(4)
                // setText re-enters this watcher with the cleaned text, which then passes this
                // check and renders or submits. Returning here stops the same input from being
                // handled twice.
                if (filteredText != s?.toString()) {
                    // 只保留数字且最多4位，回写后会再次触发本监听。
                    etPin.setText(filteredText)
                    etPin.setSelection(filteredText.length)
                    return
                }

                if (filteredText.isNotEmpty()) {
                    // 有输入时隐藏错误提示。
                    hideError()
                }
                renderPinDots(filteredText)
                // Without the busy check, re-entry through setText or a repeated four-digit state
                // could open a second dialog or run a second check.
                if (filteredText.length == 4 && !busy) {
                    handleSubmittedPin(filteredText)
                }
            }
        })

        renderPinDots("")
        // Posted so the keyboard request runs after the layout pass, once the field can take
        // focus.
        etPin.post { showKeyboard() }
    }

    /** 处理用户提交的 4 位密码 */
    private fun handleSubmittedPin(pin: String) {
        // Set before branching so that the dialog or check owns the PIN until one of them clears
        // the flag.
        busy = true
        when (mode) {
            "set", "change" -> {
                showRememberPasswordDialog(pin)
            }
            "verify" -> {
                checkPin(pin)
            }
            else -> {
                busy = false
            }
        }
    }

    private fun showRememberPasswordDialog(pin: String) {
        hideKeyboard()
        val dialog = Dialog(this, R.style.pop_custom_dialog_theme).apply {
            setContentView(R.layout.dialog_incognito_remember_password)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(ResourceUtils.getColorValue(this@IncognitoPasswordActivity, R.color.dialog_bg_color)))
                val params = attributes
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.gravity = Gravity.CENTER
                attributes = params
            }
        }
        // Example: "1234" is shown as "1 2 3 4".
        val displayPin = pin.toCharArray().joinToString(" ")
        dialog.findViewById<TextView>(R.id.tv_incognito_remember_pin).text = displayPin
        if (mode == "set") {
            Analytics.log("da_show_incognito_remember_pwd")
        }

        // The LongRef starts at 0, so the first tap always passes. Any tap within 300 ms of the
        // last accepted one is dropped.
        val lastClick = Ref.LongRef()
        dialog.findViewById<View>(R.id.btn_incognito_remember_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val now = System.currentTimeMillis()
                if (Math.abs(now - lastClick.element) < 300L) {
                    return
                }
                lastClick.element = now
                DialogUtil.dismiss(dialog)
                resetPinInput()
                busy = false
            }
        })

        val lastClick2 = Ref.LongRef()
        dialog.findViewById<View>(R.id.btn_incognito_remember_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
    val now = System.currentTimeMillis()
    if (Math.abs(now - lastClick2.element) < 300L) {
    return
    }
    lastClick2.element = now
    // The dialog is closed before the branch, so each outcome starts without it on screen.
    DialogUtil.dismiss(dialog)
    when (mode) {
    "set" -> {
                         Analytics.log("da_click_incognito_remember_confirm")
                         CalculatorDisguise.enableIncognito(this@IncognitoPasswordActivity, pin)
                     }

                     "change" -> {
                         // On failure the input is cleared for another try, and no error text is
                         // shown in this mode.
                         val success = CalculatorDisguise.changePassword(this@IncognitoPasswordActivity, pin)
                         if (success) {
                             hideKeyboard()
                             setResult(Activity.RESULT_OK)
                             finish()
                         } else {
                             resetPinInput()
                             busy = false
                         }
                     }
    else -> busy = false
    }}
        })

        DialogUtil.show(dialog)
    }

    /** 校验模式下：校验当前密码 */
    private fun checkPin(pin: String) {
        // A wrong PIN shows the error and clears the dots. The error is hidden again as soon as a
        // new digit is typed.
        val ok = CalculatorDisguise.checkPassword(this, pin)
        if (ok) {
            hideKeyboard()
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            showError()
            resetPinInput()
            busy = false
        }
    }

    private fun showError() {
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvError.visibility = View.GONE
    }

    private fun renderPinDots(value: String) {
        // The cursor marks the next empty slot: for "12" the cursor is at index 2. With four
        // digits it is -1, so no dot is selected.
        val cursorIndex = if (value.length < 4) value.length else -1
        pinViews.forEachIndexed { index, dot ->
            val isFilled = index < value.length
            // Activated marks filled slots and selected marks the cursor slot, so one dot can be
            // selected while the earlier ones are activated.
            dot.isActivated = isFilled
            dot.isSelected = index == cursorIndex
            dot.text = if (isFilled) "●" else ""
        }
    }

    private fun resetPinInput() {
        // Clearing the field re-enters the watcher with empty text. The dots render empty, but the
        // error stays visible until the next digit.
        etPin.setText("")
        renderPinDots("")
        etPin.post { showKeyboard() }
    }

    private fun showKeyboard() {
        etPin.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token, so it closes the keyboard opened by showKeyboard.
        imm.hideSoftInputFromWindow(etPin.windowToken, 0)
    }

}
