package com.galtenor.kxqp.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import app.push.WebViewPushHandler
import com.galtenor.kxqp.push.model.PushData
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.JsonUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** A web push opens the WhatsApp Web page: the url it gives, the desktop agent, the JS bridge, the file chooser. */
@RunWith(RobolectricTestRunner::class)
class WebWhatsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun webPushOpensPageWithBridgeAndFileChooser() {
        val page = File(app.cacheDir, "page.html").apply {
            writeText("<html><body><script>document.title = android.getApkName() + ' ' + android.getVersionCode()</script></body></html>")
        }
        val url = Uri.fromFile(page).toString()
        val push = JsonUtil.getGson().fromJson("""{"type":5,"click_url":"$url"}""", PushData::class.java)
        assertTrue(WebViewPushHandler().handle(app, push))

        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(WebWhatsActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.contains("Windows NT 10.0"))
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("da_launch_cloned_app_success") })

        // What the page's script reads through window.android.
        val bridge = web.getJavascriptInterface("android") as WebWhatsActivity.JsBridge
        assertEquals("Multi Accounts", bridge.apkName)
        assertEquals(listOf(528, "4.3.8", 12001, 1, Build.VERSION.SDK_INT),
            listOf(bridge.versionCode, bridge.versionName, bridge.mainCh, bridge.subCh, bridge.apiLevel))
        assertEquals(listOf(Build.BRAND, Build.MANUFACTURER, Build.MODEL), listOf(bridge.brand, bridge.manufacturer, bridge.model))

        // <input type=file>: the picked file goes back to the page.
        var picked: Array<Uri>? = null
        web.webChromeClient!!.onShowFileChooser(webView, ValueCallback { picked = it }, null)
        val forResult = Robolectric.buildActivity(ForResultActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val chooser = shadowOf(forResult).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(forResult).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(url.let(Uri::parse)))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(Uri.fromFile(page)), picked)
        assertTrue(forResult.isFinishing)
    }
}
