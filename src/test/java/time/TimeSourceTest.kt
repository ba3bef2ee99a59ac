package time

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeSourceTest {
    @Test
    fun marksOfBothSourcesShareOneZeroAndForeignMarksAreRejected() {
        val first = SystemNanoTimeSource.markNow()
        Thread.sleep(20)
        val second = ClockTimeSource.markNow()

        assertTrue(second.minus(first) >= 20.milliseconds)
        assertEquals(-second.minus(first), first.minus(second))
        assertTrue(first.elapsedNow() >= second.minus(first))
        val foreign = object : TimeMark {
            override fun elapsedNow() = Duration.ZERO
            override fun minus(other: TimeMark) = Duration.ZERO
        }
        assertThrows(IllegalArgumentException::class.java) { second.minus(foreign) }
    }

    @Test
    fun timedValuesMatchOnBothValueAndDuration() {
        assertEquals(TimedValue("a", 1.seconds), TimedValue("a", 1.seconds))
        assertEquals(TimedValue(null, 1.seconds).hashCode(), TimedValue(null, 1.seconds).hashCode())
        assertNotEquals(TimedValue("a", 1.seconds), TimedValue("a", 2.seconds))
        assertNotEquals(TimedValue("a", 1.seconds), TimedValue("b", 1.seconds))
    }
}
