/*
 * Shows a one-time privacy consent dialog and reports the outcome through PrivacyCallback. If the
 * stored flag already records consent, onAlreadyAgreed is called and no dialog appears. Otherwise
 * the dialog cannot be cancelled and closes only through the agree button. That button dismisses
 * it, saves the flag, calls onAgree and sends two analytics events.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R

import event.EventBuilder

object PrivacyDialog {

    /**
     * Per showPrivacyDialog call, at most one of these runs; onAgree waits until the agree button
     * is tapped.
     */
    interface PrivacyCallback {
        /** 用户点击同意 */
        fun onAgree()
        /** 已经同意过，无需弹窗 */
        fun onAlreadyAgreed()
    }

    /**
     * 显示隐私弹窗 413 版本
     */
    fun showPrivacyDialog(context: Context, callback: PrivacyCallback) {
        // 检查是否已同意
        if (DataStore.privacyAgreed().get()) {
            callback.onAlreadyAgreed()
            return
        }

        val dialog = Dialog(context, R.style.pop_custom_dialog_theme)
        val view: View = ResourceUtils.inflateLayout(context, R.layout.dialog_privacy_413)
        dialog.setContentView(view)
        DialogUtil.setupWindow(dialog)

        // 第一行：设置链接颜色和点击事件
        val tvContent1 = view.findViewById<TextView>(R.id.tv_content1)
        // LinkMovementMethod is what lets the clickable spans built by LinkTextBuilder receive
        // taps.
        tvContent1.movementMethod = LinkMovementMethod.getInstance()
        val str1 = context.getString(R.string.dialog_privacy_413_content1)
        tvContent1.text = LinkTextBuilder(str1)
            .setColor(ResourceUtils.getColorValue(context, R.color.add_title_bg))
            .setClickCallback {
                // The callback receives a link key: "privacy" tracks the privacy URL event, and
                // any other key tracks the service URL event.
                Analytics.track(if ("privacy" == it) "da_click_privacy_url" else "da_click_service_url") {
                    linkParams()
                }
            }
            .buildText(context)

        // 第二行：权限列表加粗
        val tvContent2 = view.findViewById<TextView>(R.id.tv_content2)
        // Bolding works on the layout's own text, so each phrase must appear there verbatim.
        // indexOf is case-sensitive, only the first occurrence is bolded, and a missing phrase is
        // skipped.
        val str2 = tvContent2.text.toString()
        val spannable = SpannableString(str2)

        // 文案中找不到时跳过
        val target1 = "image information"
        val i1 = str2.indexOf(target1)
        if (i1 != -1) spannable.setSpan(StyleSpan(Typeface.BOLD), i1, i1 + target1.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val target2 = "installed applications/packages"
        val i2 = str2.indexOf(target2)
        if (i2 != -1) spannable.setSpan(StyleSpan(Typeface.BOLD), i2, i2 + target2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val target3 = "primary account"
        val i3 = str2.indexOf(target3)
        if (i3 != -1) spannable.setSpan(StyleSpan(Typeface.BOLD), i3, i3 + target3.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tvContent2.text = spannable
        tvContent2.movementMethod = LinkMovementMethod.getInstance()

        // 同意按钮点击事件
        view.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            DialogUtil.dismiss(dialog)
            // The flag is saved before onAgree runs, so the callback already sees consent
            // recorded, and later calls go straight to onAlreadyAgreed.
            DataStore.privacyAgreed().set(true)
            callback.onAgree()
            EventBuilder.getInstance().newEvent().setName("同意").setId(124000).setType(2).build().send(context)
            EventReporter.report(context, "agree_privacy")
        }

        // Back presses and outside taps are both blocked, which leaves the agree button as the
        // only way to close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        DialogUtil.show(dialog)
    }

    private fun linkParams(): Map<String, String> {
        // Both link-click events carry this same parameter.
        return mapOf("refer" to "policy")
    }
}
