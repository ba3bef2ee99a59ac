package time

/** A point read from a [TimeSource]; only marks of the same source can be subtracted. */
public interface TimeMark {
    /** Time passed from this mark to now. */
    public fun elapsedNow(): Duration

    /** Time from [other] to this mark. */
    public fun minus(other: TimeMark): Duration
}
