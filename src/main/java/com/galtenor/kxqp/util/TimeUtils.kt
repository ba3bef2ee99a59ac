package com.galtenor.kxqp.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /** [millis] as text in [pattern], e.g. "yyyy.MM.dd" gives "2024.05.01". */
    @JvmStatic
    fun formatDate(pattern: String, millis: Long): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))
}
