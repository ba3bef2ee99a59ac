package com.galtenor.kxqp.model

class StartSupportSwitch : Switch()
