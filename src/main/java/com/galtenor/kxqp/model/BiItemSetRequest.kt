package com.galtenor.kxqp.model

class BiItemSetRequest
