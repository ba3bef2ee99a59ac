package com.galtenor.kxqp.ads.callback

/** What a shown full-screen ad tells the screen behind it: shown, closed, and done (go on). */
interface AdCallback {
    fun onAdShowed()
    fun onAdDismissed()
    fun onAdFinish()
}
