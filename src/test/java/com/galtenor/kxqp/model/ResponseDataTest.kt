package com.galtenor.kxqp.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResponseDataTest {
    private fun parse(json: String): ResponseData<BackupDomain> =
        Gson().fromJson(json, object : TypeToken<ResponseData<BackupDomain>>() {}.type)

    @Test
    fun envelopeSucceedsOnlyWithCodeOne() {
        val ok = parse("""{"code":1,"data":{"domain":"b.example","valid":true}}""")
        assertTrue(ok.isSuccess() && ok.isSuccessWithData())
        assertEquals("b.example", ok.data.domain)
        assertTrue(ok.data.isValid())

        val empty = parse("""{"code":1}""")
        assertTrue(empty.isSuccess())
        assertFalse(empty.isSuccessWithData())

        assertFalse(parse("""{"code":0,"data":{"domain":"b.example"}}""").isSuccess())
    }

    @Test
    fun switchesOfDifferentKindsNeverMatch() {
        val response = Gson().fromJson(
            """{"umeng":{"status":2,"percentage":30},"zendesk":{"status":2,"percentage":30}}""",
            FunctionSwitchResponse::class.java
        )
        val switches = response.switches()
        assertEquals(UmengSwitch::class.java, switches[0]!!.javaClass)
        assertNotEquals(switches[0], switches[2])
        assertEquals(switches[0], UmengSwitch().apply { status = 2; percentage = 30.0 })
    }
}
