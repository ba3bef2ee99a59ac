/*
 * c_2 converts between a_2 and f_2: toModel decodes each byte array in f_2.a as UTF-8 into a set,
 * and fromModel encodes each string back to UTF-8 bytes.
 */
package io.appmetrica.analytics.remotepermissions.impl

import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter

public class c_2 : ProtobufConverter<a_2, f_2> {
    override fun toModel(value: f_2): a_2 {
        return a_2(
            value.a?.map {
                String(it, Charsets.UTF_8)
            }?.toSet() ?: emptySet()
        )
    }

    override fun fromModel(value: a_2): f_2 {
        val proto = f_2()
        proto.a = value.a.map {
            it.toByteArray(Charsets.UTF_8)
        }.toTypedArray()
        return proto
    }
}
