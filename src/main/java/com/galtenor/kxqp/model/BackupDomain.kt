package com.galtenor.kxqp.model

/** Backup domain the server names for a failed one; only a valid one is kept for later. */
data class BackupDomain(var domain: String = "", private var valid: Boolean = false) {
    fun isValid() = valid
}
