package com.galtenor.kxqp.util

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 待执行动作队列：先通过 [offer] 积压，再通过 [drain] 统一执行。
 */
class PendingActionQueue<T> {

    private val items = mutableListOf<T>()
    private val lock = Any()

    /**
     * 入队，null 不入队。
     *
     * @return 返回调用前 [pending] 的旧值；`false` 表示这是创建或上次 [drain] 之后的首次调用。
     */
    @Synchronized
    fun offer(item: T): Boolean = synchronized(lock) {
        // A null item is skipped but still sets pending.
        if (item != null) items += item
        pending.getAndSet(true)
    }

    private var pending = AtomicBoolean(false)

    /**
     * 取出所有积压项并逐条回调。
     *
     * 注意：若回调里发生新的 [offer]，不会在当前 drain 循环中继续处理，
     * 建议在调用方自行处理该场景。
     */
    @Synchronized
    fun drain(action: (T) -> Unit) {
        // Set before the snapshot is taken and never cleared afterwards.
        drained = true
        // Cleared under the lock, so items offered from the callbacks below wait for the next
        // drain.
        val snapshot = synchronized(lock) {
            items.toList().also {
                items.clear()
                pending.set(false)
            }
        }
        snapshot.forEach(action)
    }

    fun isDrained() = drained

    private var drained = false
}
