package com.galtenor.kxqp.model

data class LocalVip(var rights: Rights? = null) {
    data class Rights(
        var vip: Right? = null,
        var noAd: Right? = null,
        var multiOpen: Right? = null,
        var secretZone: Right? = null,
    )

    data class Right(var isEnabled: Boolean = false)
}
