package com.galtenor.kxqp.model

class ZendeskSwitch : Switch()
