// Stand-in for the statistics SDK (com.android.staticslio), which no registry serves: it keeps the
// common fields that the app attaches to every record, and nothing is sent anywhere.
package com.android.staticslio

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class StatisticsManager private constructor() {
    val commonInfo = ConcurrentHashMap<String, String>()

    fun putExtra_common_info(key: String, value: String?) {
        if (value == null) commonInfo.remove(key) else commonInfo[key] = value
    }

    companion object {
        private val instance = StatisticsManager()

        @JvmStatic
        fun getInstance(context: Context): StatisticsManager? = instance
    }
}
