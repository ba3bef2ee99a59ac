package com.galtenor.kxqp.model

class AnrTraceSwitch : Switch()
