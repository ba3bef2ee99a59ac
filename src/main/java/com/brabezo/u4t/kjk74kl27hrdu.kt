package com.brabezo.u4t

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R

/**
 * Shares the app to the platform named by the "gpath" extra (ShareExcute): "facebook" or
 * "googleplus". Without that platform's app, says so.
 */
class kjk74kl27hrdu : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val platformPackage = PLATFORMS[intent.getStringExtra("gpath")?.lowercase()]
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content, packageName))
            .setPackage(platformPackage)
        if (platformPackage != null && share.resolveActivity(packageManager) != null) {
            startActivity(share)
        } else {
            ToastUtil.show(this, R.string.no_share_apps)
        }
        finish()
    }

    companion object {
        private val PLATFORMS = mapOf("facebook" to "com.facebook.katana", "googleplus" to "com.google.android.apps.plus")
    }
}
