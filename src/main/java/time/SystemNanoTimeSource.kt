/*
 * Measures time from System.nanoTime, counted from a start point captured once. Its marks and the
 * duration helpers work on those offset readings.
 */
package time

public object SystemNanoTimeSource : TimeSource {

    override fun markNow(): TimeMark {
        return ClockTimeSource.ValueTimeMark(readNanos())
    }

    /**
     * Set when the object is first initialized, so every reading is nanoseconds since that moment.
     */
    private val startNanos = System.nanoTime()
    private fun elapsedNanos(): Long = System.nanoTime() - startNanos

    override fun toString(): String = "TimeSource(System.nanoTime())"

    /** Duration between two readings of this time source. */
    fun plusDuration(reading: Long, otherReading: Long): Duration {
        // Passes both readings to readingsDifference in nanoseconds.
        return readingsDifference(reading, otherReading, DurationUnit.NANOSECONDS)
    }

    fun durationSince(reading: Long): Duration {
        // Measures from the given reading to the current elapsed reading.
        return elapsedBetween(elapsedNanos(), reading, DurationUnit.NANOSECONDS)
    }

    fun readNanos(): Long = elapsedNanos()
}
