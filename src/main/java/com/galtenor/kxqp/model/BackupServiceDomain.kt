package com.galtenor.kxqp.model

data class BackupServiceDomain(var domain: String = "")
