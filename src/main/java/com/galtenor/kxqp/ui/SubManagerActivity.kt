package com.galtenor.kxqp.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity

/** Subscription management: the subscriptions are managed on Google Play's page for this app. */
class SubManagerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_manager)
        findViewById<TextView>(R.id.tv_title).setText(R.string.subscription_manager)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_jump).setOnClickListener { openPlaySubscriptions() }
    }

    private fun openPlaySubscriptions() {
        val url = "https://play.google.com/store/account/subscriptions?package=$packageName"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(packageManager) != null) startActivity(intent) else WebViewActivity.start(this, url)
    }
}
