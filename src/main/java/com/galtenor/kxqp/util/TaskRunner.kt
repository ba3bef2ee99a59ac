package com.galtenor.kxqp.util

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs its tasks one after another on a worker thread of its own. runIfIdle runs a task only when
 * no earlier one holds the runner; release() frees it again.
 */
class TaskRunner {
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "TaskRunner").apply { isDaemon = true } }
    private val busy = AtomicBoolean(false)
    private val generation = AtomicInteger()
    @Volatile
    private var active = true

    fun execute(task: () -> Unit) {
        active = true
        val queuedIn = generation.get()
        executor.execute { if (generation.get() == queuedIn) task() }
    }

    fun submit(task: () -> Unit) = execute(task)

    fun post(task: () -> Unit) = execute(task)

    fun runIfIdle(task: () -> Unit): Boolean {
        if (!busy.compareAndSet(false, true)) return false
        execute(task)
        return true
    }

    fun release() {
        busy.set(false)
    }

    /** Drops the tasks not yet started; the runner is inactive until a task is queued again. */
    fun cancelAll() {
        active = false
        generation.incrementAndGet()
    }

    fun isActive() = active
}
