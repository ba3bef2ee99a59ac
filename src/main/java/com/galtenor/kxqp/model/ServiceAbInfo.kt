package com.galtenor.kxqp.model

/** A/B groups of this user; flag tells whether the daily refresh is already handled. */
data class ServiceAbInfo(var groups: Set<String>? = null, var flag: Int? = null)
