package common

import kotlin.math.roundToLong

/** Rounds to one decimal place: 1.54 gives 1.5. */
object NumberUtil {
    fun round(value: Double) = (value * 10).roundToLong() / 10.0
}
