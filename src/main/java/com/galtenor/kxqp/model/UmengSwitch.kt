package com.galtenor.kxqp.model

class UmengSwitch : Switch()
