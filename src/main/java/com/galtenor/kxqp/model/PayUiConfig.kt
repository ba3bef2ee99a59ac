package com.galtenor.kxqp.model

/** Pay page look sent with the price group; no field is read yet. */
class PayUiConfig {
    override fun equals(other: Any?) = other is PayUiConfig
    override fun hashCode() = 0
}
