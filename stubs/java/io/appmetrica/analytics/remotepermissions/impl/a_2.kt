// Stand-in for AppMetrica's remote-permissions module (io.appmetrica.analytics.remotepermissions.impl):
// a_2, the model: the set of permission names.
package io.appmetrica.analytics.remotepermissions.impl

class a_2(@JvmField val a: Set<String>)
