package com.brabezo.u4t.callback

/** Lets a screen that waited for an ad go on. */
fun interface ContinueCallback {
    fun onContinue()
}
