package com.galtenor.kxqp.util

import android.os.Handler
import android.os.Looper
import android.os.Message

/** A main-looper Handler that hands each message to [block]. */
class BlockHandler(private val block: (Message) -> Unit = {}) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        block(msg)
    }
}
