package com.galtenor.kxqp.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Calendar-day arithmetic on millisecond timestamps. */
object DateUtil {

    /** Midnight (in [zone]) that starts the day [days] days after the day of [millis]. */
    @JvmStatic
    fun getDateAfterDays(millis: Long, days: Int, zone: TimeZone = TimeZone.getDefault()): Date =
        Calendar.getInstance(zone).apply {
            timeInMillis = millis
            add(Calendar.DAY_OF_YEAR, days)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    /** Start of the local day [offsetDays] days from the day of [millis]. */
    @JvmStatic
    fun getDayStart(millis: Long, offsetDays: Int = 0): Long = getDateAfterDays(millis, offsetDays).time

    /** "yyyy-MM-dd" of [millis] in local time. */
    @JvmStatic
    fun toDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
}
