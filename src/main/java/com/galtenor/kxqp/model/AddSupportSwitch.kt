package com.galtenor.kxqp.model

class AddSupportSwitch : Switch()
