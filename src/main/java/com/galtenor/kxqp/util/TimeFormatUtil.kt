package com.galtenor.kxqp.util

import common.NumberUtil

/** Hours as the reward texts write them: 24 for whole hours, 1.5 otherwise. */
object TimeFormatUtil {
    fun formatTime(hours: Double) = NumberUtil.round(hours).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
}
