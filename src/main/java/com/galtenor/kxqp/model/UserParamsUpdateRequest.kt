package com.galtenor.kxqp.model

class UserParamsUpdateRequest
