package com.galtenor.kxqp.model

class DoaConfig
