package common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Coroutines on one process-wide scope. A failing block does not cancel the others
 * (SupervisorJob). Plain launches run on the IO pool; launchMain and launchJob on the main thread.
 */
object CoroutineLauncher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun launchIo(block: suspend CoroutineScope.() -> Unit) = launch(block)

    fun launchAsync(block: suspend CoroutineScope.() -> Unit) = launch(block)

    fun launchMain(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.Main, block = block)

    fun launchJob(block: suspend CoroutineScope.() -> Unit) = launchMain(block)

    fun launchDelayed(delayMs: Long, block: suspend CoroutineScope.() -> Unit): Job = launch {
        delay(delayMs)
        block()
    }

    fun postDelayed(delayMs: Long, block: suspend CoroutineScope.() -> Unit) = launchDelayed(delayMs, block)

    /** Runs [block] after [initialDelayMs], then every [periodMs] until the job is cancelled. */
    fun launchRepeating(initialDelayMs: Long, periodMs: Long, block: suspend CoroutineScope.() -> Unit): Job = launch {
        delay(initialDelayMs)
        while (isActive) {
            block()
            delay(periodMs)
        }
    }
}
