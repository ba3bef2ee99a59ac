package common

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineLauncherTest {
    @Test
    fun cancelledDelayedBlockNeverRuns() {
        val cancelledRan = AtomicBoolean(false)
        val done = CountDownLatch(1)
        val job = CoroutineLauncher.launchDelayed(100) { cancelledRan.set(true) }
        CoroutineLauncher.launchDelayed(300) { done.countDown() }
        job.cancel()

        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertFalse(cancelledRan.get())
    }
}
