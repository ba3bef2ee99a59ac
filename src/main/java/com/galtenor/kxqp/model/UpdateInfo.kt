package com.galtenor.kxqp.model

data class UpdateInfo(var forceUpdate: Boolean = false)
