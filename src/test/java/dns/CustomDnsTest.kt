package dns

import java.net.InetAddress
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomDnsTest {
    @Test
    fun listedHostsGoThroughTheResolverChainOthersStraightToTheDefault() {
        val asked = mutableListOf<String>()
        val address = InetAddress.getByAddress("api.vendor.example", byteArrayOf(10, 0, 0, 7))
        val loopback = InetAddress.getByAddress("other.example", byteArrayOf(127, 0, 0, 1))
        val default = object : Dns {
            override fun lookup(hostname: String) = listOf(if (hostname == "other.example") loopback else address).also { asked += hostname }
        }
        val dns = CustomDns(default).apply { setHosts(listOf("api.vendor.example")) }

        assertEquals(listOf(address), dns.lookup("api.vendor.example"))
        assertEquals(listOf(address), dns.lookup("api.vendor.example"))
        // The chain rejects 127.0.0.1 answers; a name outside the list gets the default's answer as is.
        assertEquals(listOf(loopback), dns.lookup("other.example"))
        assertEquals(listOf("api.vendor.example", "other.example"), asked)
    }
}
