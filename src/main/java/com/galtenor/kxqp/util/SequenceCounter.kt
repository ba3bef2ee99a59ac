/*
 * Holds two in-memory integer counters that both start at 1; only counterA can be read back.
 */
package com.galtenor.kxqp.util

object SequenceCounter {
    private var counterA = 1
    private var counterB = 1

    fun getCounterA(): Int {
        return counterA
    }

    fun setCounterB(i: Int) {
        counterB = i
    }

    fun setCounterA(i: Int) {
        counterA = i
    }
}
