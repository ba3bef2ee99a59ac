package com.galtenor.kxqp.model

class FakeDeviceInfo
