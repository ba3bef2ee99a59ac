package com.galtenor.kxqp.model

/**
 * Clone-engine flags for one package. versionCodes/updateCodes list exact version codes joined
 * by "_"; when empty, minCode..maxCode / updateMin..updateMax bound them (0: no bound).
 */
data class VMFlagBean(
    var packageName: String = "",
    var capFlags: Long = 0,
    var updateFlags: Long = 0,
    var sandboxType: Int = 0,
    var versionCodes: String = "",
    var minCode: Long = 0,
    var maxCode: Long = 0,
    var updateCodes: String = "",
    var updateMin: Long = 0,
    var updateMax: Long = 0,
    var updateType: Int = 0,
) {
    companion object {
        /** Flags as hex for logs, e.g. 0x2000001. */
        @JvmStatic
        fun describeFlags(flags: Long): String = "0x" + java.lang.Long.toHexString(flags)
    }
}
