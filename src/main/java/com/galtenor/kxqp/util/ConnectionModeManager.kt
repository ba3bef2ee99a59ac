/*
 * Holds a single process-wide connection mode, starting at NORMAL, and reports whether it is
 * BACKUP1 or BACKUP2.
 */
package com.galtenor.kxqp.util

object ConnectionModeManager {

    private var mode = ConnectionMode.NORMAL

    fun isBackupMode(): Boolean {
        return mode == ConnectionMode.BACKUP1 || mode == ConnectionMode.BACKUP2
    }

    enum class ConnectionMode {
        NORMAL, BACKUP1, BACKUP2, DNS, DNS1
    }
}
