package common

import kotlinx.coroutines.CoroutineScope

object ValueUtils {
    fun <T> orDefault(value: T?, default: T): T = value ?: default

    /** Runs [block] on the calling thread until it completes. */
    fun <T> blockingGet(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)

    fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = blockingGet(block)

    /** Runs [block]; an exception it throws is printed and swallowed. */
    fun run(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
