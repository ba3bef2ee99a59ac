package com.galtenor.kxqp.model

class SplashInfo
