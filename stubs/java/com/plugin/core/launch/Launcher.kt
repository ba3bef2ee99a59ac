// Stand-in for the plugin core's launch channel (com.plugin.core.launch), which no registry serves:
// a request (code and extras) sent to the clone engine; here it is only logged.
package com.plugin.core.launch

import android.content.Context
import android.util.Log

class Launcher private constructor() {
    fun createRequest() = Request()

    class Request {
        private var code = 0
        private var extras: Map<String, Any?> = emptyMap()
        fun setCode(code: Int) = apply { this.code = code }
        fun setExtras(extras: Map<String, Any?>) = apply { this.extras = extras }
        fun send(context: Context) {
            Log.d("Launcher", "request $code $extras")
        }
    }

    companion object {
        private val instance = Launcher()

        @JvmStatic
        fun getInstance() = instance
    }
}
