package com.galtenor.kxqp.ads.base

import android.content.Context
import com.galtenor.kxqp.ads.listener.AppOpenAdListener
import com.galtenor.kxqp.ads.model.AdRequest

/** A network's app-open ads: load one and show it ([listener] hears when it is done), or load one to cache (returned at once; it fills in the background). */
interface BaseAppOpen {
    fun load(context: Context, request: AdRequest, listener: AppOpenAdListener)
    fun load(context: Context, request: AdRequest): AppOpenAd
}
