package com.galtenor.kxqp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A BroadcastReceiver made from a function, for receivers registered at run time. */
class BroadcastReceiverS(private val onReceive: (Context?, Intent?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        onReceive.invoke(context, intent)
    }
}
