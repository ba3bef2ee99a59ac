package com.galtenor.kxqp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PendingActionQueueTest {
    @Test
    fun offeredItemsWaitForTheNextDrainInOrder() {
        val queue = PendingActionQueue<String?>()
        assertFalse(queue.offer("a"))
        assertTrue(queue.offer(null))
        assertTrue(queue.offer("b"))

        val seen = mutableListOf<String?>()
        queue.drain { seen += it; if (it == "a") queue.offer("c") }
        assertEquals(listOf("a", "b"), seen)
        assertTrue(queue.isDrained())

        assertTrue(queue.offer("d"))
        val next = mutableListOf<String?>()
        queue.drain { next += it }
        assertEquals(listOf("c", "d"), next)
        assertFalse(queue.offer("e"))
    }
}
