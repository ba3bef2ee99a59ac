// Stand-in for AppMetrica's remote-permissions module (io.appmetrica.analytics.remotepermissions.impl):
// f_2, the proto: the permission names as UTF-8 byte arrays.
package io.appmetrica.analytics.remotepermissions.impl

class f_2 {
    @JvmField
    var a: Array<ByteArray>? = null
}
