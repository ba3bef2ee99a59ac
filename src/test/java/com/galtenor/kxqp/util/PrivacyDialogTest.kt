package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Application
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.WebViewActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyDialogTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        DataStore.init(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The privacy dialog links its policy pages and closes only by agreeing; once agreed it is not shown again. */
    @Test
    fun agreeingIsAskedOnce() {
        DataStore.privacyAgreed().set(false)
        var agreed = 0
        var already = 0
        val callback = object : PrivacyDialog.PrivacyCallback {
            override fun onAgree() { agreed++ }
            override fun onAlreadyAgreed() { already++ }
        }
        PrivacyDialog.showPrivacyDialog(activity, callback)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<TextView>(R.id.tv_content1).text as Spanned
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }.map {
            it.onClick(TextView(activity))
            shadowOf(activity).nextStartedActivity.let { page -> page.component?.className + " " + page.getStringExtra(WebViewActivity.EXTRA_URL) }
        }
        val web = WebViewActivity::class.java.name
        assertEquals(listOf("$web https://www.appsite.example/2a/privacy/?lang=en-US", "$web https://www.appsite.example/2a/agreement/?lang=en-US"), pages)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(DataStore.privacyAgreed().get())

        PrivacyDialog.showPrivacyDialog(activity, callback)
        assertEquals(1, agreed)
        assertEquals(1, already)
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    /** A link in the policy text opens its page in the app, in the user's language; an unknown tag opens no page. */
    @Test
    fun policyLinksOpenTheirPages() {
        val clicked = ArrayList<String>()
        val text = LinkTextBuilder("Read the <a href=\"privacy\">policy</a> and <a href=\"faq\">more</a>")
            .setClickCallback { clicked.add(it) }.buildText(activity) as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals("policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString())

        links[0].onClick(TextView(activity))
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("https://www.appsite.example/2a/privacy/?lang=en-US", page.getStringExtra(WebViewActivity.EXTRA_URL))

        links[1].onClick(TextView(activity))
        assertEquals("", shadowOf(activity).nextStartedActivity.getStringExtra(WebViewActivity.EXTRA_URL))
        assertEquals(listOf("privacy", "faq"), clicked)
    }
}
