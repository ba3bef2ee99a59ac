package com.galtenor.kxqp.util

import com.galtenor.kxqp.model.ObbInfo

/** Progress of one obb download ("main"/"patch" entry): the bytes of its earlier parts plus this part's. */
object ObbUtilHelper {
    @JvmStatic
    fun handleProgress(listener: ObbUtil.ObbProgressListener, entry: Map.Entry<*, *>, obbInfo: ObbInfo, length: Long, progress: Long): Any? {
        listener.onProgress(entry.key as String, obbInfo, length + progress)
        return null
    }
}
