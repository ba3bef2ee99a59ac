package com.galtenor.kxqp.model

/**
 * One server function switch: status 2 is on, 1 is off, and percentage is the share of devices
 * that turn it on locally.
 */
abstract class Switch {
    var status: Int = 0
    var percentage: Double? = null

    override fun equals(other: Any?) = other is Switch && other.javaClass == javaClass &&
            other.status == status && other.percentage == percentage

    override fun hashCode() = status * 31 + percentage.hashCode()
}
