/*
 * Shows whether the calculator disguise is active and opens IncognitoModeActivity to manage it.
 * onCreate closes the screen at once when CalculatorDisguise reports no support. Otherwise it
 * binds the layout, logs a view event with the current state and wires a debounced entry row. The
 * enabled label is refreshed in onResume, so returning from the mode screen shows any change made
 * there.
 */
package com.galtenor.kxqp.disguise

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import app.disguise.CalculatorDisguise
import kotlin.jvm.internal.Ref

/**
 * 隐身模式工具页。
 * 展示当前隐身状态，并提供隐身模式管理入口。
 */
class IncognitoToolsActivity : BaseFragmentActivity() {

    companion object IncognitoToolsLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, IncognitoToolsActivity::class.java))
        }
    }

    /**
     * Stays null if onCreate exits early. The safe call in updateEnabledState then does nothing.
     */
    private var enabledView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!CalculatorDisguise.isDisguiseSupported(this)) {
            finish()
            return
        }

        setContentView(R.layout.activity_incognito_tools)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        enabledView = findViewById(R.id.tv_tools_incognito_enabled)
        val isEnabled = CalculatorDisguise.isDisguiseActive(this)
        Analytics.log("da_show_incognito_tools") {
            mapOf("is_enabled" to if (isEnabled) "yes" else "no")
        }

        val lastClick = Ref.LongRef()
        findViewById<View>(R.id.rl_tools_incognito).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val now = System.currentTimeMillis()
                // Taps within 300 ms of the last accepted one are ignored, so the mode screen is
                // not opened twice.
                if (Math.abs(now - lastClick.element) < 300L) {
                    return
                }
                lastClick.element = now
                // The state is read again at click time, because it may have changed since the
                // view event in onCreate.
                val isEnabled = CalculatorDisguise.isDisguiseActive(this@IncognitoToolsActivity)
                Analytics.log("da_click_incognito_mode") {
                    mapOf("is_enabled" to if (isEnabled) "yes" else "no")
                }
                IncognitoModeActivity.start(this@IncognitoToolsActivity)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        updateEnabledState()
    }

    private fun updateEnabledState() {
        val isEnabled = CalculatorDisguise.isDisguiseActive(this)
        enabledView?.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }
}
