package time

import kotlin.time.toDuration

typealias Duration = kotlin.time.Duration
typealias DurationUnit = kotlin.time.DurationUnit

/** [reading] minus [otherReading], both in [unit]. */
internal fun readingsDifference(reading: Long, otherReading: Long, unit: DurationUnit): Duration =
    (reading - otherReading).toDuration(unit)

/** Time from the earlier reading [since] to the later one [now], both in [unit]. */
internal fun elapsedBetween(now: Long, since: Long, unit: DurationUnit): Duration = readingsDifference(now, since, unit)
