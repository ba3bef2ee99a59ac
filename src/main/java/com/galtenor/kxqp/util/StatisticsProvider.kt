package com.galtenor.kxqp.util

import android.app.Application
import com.android.staticslio.StatisticsManager

/** Sets up the statistics SDK with the app's version, its provider authority and product id. */
object StatisticsProvider {
    fun init(app: Application, versionName: String, authority: String, productId: String, firstStart: Int) {
        StatisticsManager.getInstance(app)?.apply {
            putExtra_common_info("version", versionName)
            putExtra_common_info("authority", authority)
            putExtra_common_info("product_id", productId)
            putExtra_common_info("first_start", firstStart.toString())
        }
    }
}
