package com.galtenor.kxqp.model

data class FunctionSwitchResponse(
    var umeng: UmengSwitch? = null,
    var anrTrace: AnrTraceSwitch? = null,
    var zendesk: ZendeskSwitch? = null,
    var addSupport: AddSupportSwitch? = null,
    var startSupport: StartSupportSwitch? = null,
) {
    fun switches(): List<Switch?> = listOf(umeng, anrTrace, zendesk, addSupport, startSupport)
}
