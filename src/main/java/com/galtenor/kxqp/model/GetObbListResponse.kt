package com.galtenor.kxqp.model

class GetObbListResponse
