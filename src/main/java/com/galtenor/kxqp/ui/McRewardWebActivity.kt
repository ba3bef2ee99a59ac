package com.galtenor.kxqp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The coin rewards portal the floating star (FloatWindow) opens: a web page inside the app. */
class McRewardWebActivity : WebViewActivity() {
    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, McRewardWebActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, url)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
