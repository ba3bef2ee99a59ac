package com.galtenor.kxqp.ads.listener

/** Follows an app-open ad loaded to show at [position]: when it is done (closed, or nothing filled), [onFinish] lets the screen go on. */
class AppOpenAdListener(val position: Int, val onFinish: () -> Unit)
