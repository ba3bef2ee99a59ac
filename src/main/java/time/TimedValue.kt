package time

/**
 * A value together with the measured duration.
 */
public class TimedValue<out T>(
    /** The resulting value. */
    public val value: T,
    /** The measured duration. */
    public val duration: Duration
) {

    /** The resulting value. */
    public operator fun component1(): T = value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimedValue<*>) return false

        // Relies on the value's own equals, so results match only when both the value and the
        // measured duration are equal.
        if (this.value != other.value) return false
        if (this.duration != other.duration) return false

        return true
    }

    override fun hashCode(): Int {
        // A null value hashes as 0, and the 31-multiplier combine keeps hashCode consistent with
        // equals.
        var result = value?.hashCode() ?: 0
        result = 31 * result + duration.hashCode()
        return result
    }

    override fun toString(): String {
        return "TimedValue(value=$value, duration=$duration)"
    }
}
