package time

/**
 * Only the difference between two marks measures an interval, never a single mark.
 */
public interface TimeSource {


    /**
     * Captures the current time in this time source to be able to measure time intervals later.
     */
    public fun markNow(): TimeMark
}
