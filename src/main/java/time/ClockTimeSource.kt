/*
 * Acts as a TimeSource whose marks hold SystemNanoTimeSource readings. Marks from either source
 * share one type, so they can be subtracted from each other.
 */
package time

public object ClockTimeSource : TimeSource {
    override fun markNow(): TimeMark {
        return ValueTimeMark(readNanos())
    }

    /**
     * Readings are offsets from SystemNanoTimeSource's start point, not raw System.nanoTime
     * values.
     */
    fun readNanos(): Long = SystemNanoTimeSource.readNanos()

    override fun toString(): String = SystemNanoTimeSource.toString()

    @JvmInline
    value class ValueTimeMark(private val reading: Long) : TimeMark {

        override fun elapsedNow(): Duration {
            return SystemNanoTimeSource.durationSince(reading)
        }

        fun minus(other: ValueTimeMark): Duration {
            // Hands both readings, this one first, to SystemNanoTimeSource.plusDuration.
            return SystemNanoTimeSource.plusDuration(reading, other.reading)
        }

        override fun minus(other: TimeMark): Duration {
            // Marks from any other TimeMark type are rejected. After the check, the smart cast
            // makes the next call resolve to the ValueTimeMark overload.
            if (other !is ValueTimeMark) throw IllegalArgumentException("Subtracting or comparing time marks from different time sources is not possible: $this and $other")
            return minus(other)
        }

        override fun toString(): String = "ValueTimeMark(reading=${reading})"
    }
}
