package com.galtenor.kxqp.model

data class ObbInfoResponse(var mainInfo: ObbInfo? = null, var patchInfo: ObbInfo? = null)
