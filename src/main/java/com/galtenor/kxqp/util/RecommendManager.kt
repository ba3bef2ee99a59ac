package com.galtenor.kxqp.util

import android.app.Application

/** Starts the recommended-apps fetch once privacy is agreed. */
object RecommendManager {
    fun startRecommend(app: Application) {
        RecommendListUtil.getHotPackages(app)
    }
}
