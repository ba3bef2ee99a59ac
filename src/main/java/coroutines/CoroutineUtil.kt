package coroutines

import kotlinx.coroutines.runBlocking

object CoroutineUtil {
    /** Runs a suspend block on the calling thread and returns its result. */
    @JvmStatic
    fun <T> runSync(block: suspend () -> T): T = runBlocking { block() }
}
