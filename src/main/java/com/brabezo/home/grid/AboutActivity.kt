package com.brabezo.home.grid

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.manage.AppStoreHelper
import app.manage.PolicyLinks
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.WebViewActivity
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.WebUrlBuilder

/** The app's name and version, its privacy policy and terms, and the way to its update (the store page). */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.tv_title).setText(R.string.about)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = "${getString(R.string.da_app_name)} $versionName"
        findViewById<View>(R.id.tv_privacy).setOnClickListener { openPolicy("privacy") }
        findViewById<View>(R.id.tv_terms).setOnClickListener { openPolicy("agreement") }
        findViewById<View>(R.id.tv_check_update).setOnClickListener { AppStoreHelper.openOwnStore(this) }
    }

    private fun openPolicy(tag: String) = WebViewActivity.start(this, WebUrlBuilder.build(PolicyLinks.getUrl(tag)))
}
