package app.common

/** Ad revenue arrives in micros of the currency; reports use whole units. */
object RevenueUtil {
    fun fromMicros(micros: Long) = micros / 1_000_000.0
}
