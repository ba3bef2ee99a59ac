/*
 * Turns an HTML string into styled text whose links open the resolved URL in WebViewActivity when
 * tapped and then pass the raw href to a callback. The setters chain, and they still take effect
 * after buildText, because each LinkClickSpan reads color, bold, underline and callback from the
 * builder every time it draws or is clicked.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt
import com.galtenor.kxqp.ui.WebViewActivity
import app.manage.PolicyLinks

class LinkTextBuilder(
    private val html: String,
    private var color: Int = 0,
    private var underline: Boolean = false,
    private var bold: Boolean = false,
    private var clickCallback: ((String) -> Unit) = {}
) {

    // Uses the same defaults as the primary constructor, as a plain overload for Java callers that
    // cannot use default arguments.
    constructor(html: String) : this(html, 0, false, false)

    fun setBold(bold: Boolean): LinkTextBuilder {
        this.bold = bold
        return this
    }

    fun buildText(context: Context): CharSequence {
        val fromHtml = Html.fromHtml(html)
        val ssb = SpannableStringBuilder(fromHtml)
        // Each URLSpan is replaced by a LinkClickSpan with the same start, end and flags. The
        // original is removed so its default click handling does not also run.
        ssb.getSpans(0, fromHtml.length, URLSpan::class.java).forEach {
            ssb.setSpan(
                LinkClickSpan(it, context, this),
                ssb.getSpanStart(it),
                ssb.getSpanEnd(it),
                ssb.getSpanFlags(it)
            )
            ssb.removeSpan(it)
        }
        return ssb
    }

    fun setClickCallback(clickCallback: (String) -> Unit): LinkTextBuilder {
        this.clickCallback = clickCallback
        return this
    }

    fun setColor(@ColorInt color: Int): LinkTextBuilder {
        this.color = color
        return this
    }

    fun setUnderline(underLine: Boolean): LinkTextBuilder {
        this.underline = underLine
        return this
    }

    class LinkClickSpan(
        private val span: URLSpan,
        private val context: Context,
        private val builder: LinkTextBuilder
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            val url = span.url
            // The url goes through PolicyLinks.getUrl and WebUrlBuilder.build before opening. The
            // callback then receives the raw url.
            WebViewActivity.start(context, WebUrlBuilder.build(PolicyLinks.getUrl(url)))
            //调用闭包
            builder.clickCallback(url)
        }

        /**
         * super.updateDrawState is not called, so link color and underline come only from the
         * builder's settings.
         */
        override fun updateDrawState(ds: TextPaint) {
            // A color of 0 means unset, so fully transparent black cannot be chosen and the paint
            // keeps its current color.
            if (builder.color != 0) {
                ds.color = builder.color
            }
            if (builder.bold) {
                ds.isFakeBoldText = true
            }
            if (builder.underline) {
                ds.isUnderlineText = true
            }
        }
    }
}
