/*
 * Wraps another `SSLSocketFactory` and passes every call through unchanged, except the layered
 * `createSocket` overload that OkHttp uses to start TLS over its TCP socket. There, if the target
 * host matches a CDN entry, the socket's SNI name is replaced with that entry's `optimalIp()`
 * before the handshake.
 */
package app.network

import com.galtenor.kxqp.datastore.DataStore
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SniSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return delegate.createSocket(host, port)
    }

    override fun createSocket(address: InetAddress?, port: Int): Socket {
        return delegate.createSocket(address, port)
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return delegate.createSocket(host, port, localHost, localPort)
    }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return delegate.createSocket(address, port, localAddress, localPort)
    }

    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // The cast assumes the delegate returns an `SSLSocket`; a ClassCastException would escape
        // to the caller.
        val socket = delegate.createSocket(s, host, port, autoClose) as SSLSocket

        // Use the CDN entry's host for SNI when the target host is mapped to one.
        val hostnameToUse = DataStore.ipCdnResponse().get().cdnInfos()
            .find { it.domain() == host }
            ?.optimalIp()

        // For unmapped hosts, the socket keeps whatever SNI the delegate set.
        if (hostnameToUse != null) {
            try {
                // Looked up by reflection on the runtime class; if the method is absent, the
                // failure is printed and the socket keeps its original SNI.
                val setHostnameMethod = socket.javaClass.getMethod("setHostname", String::class.java)
                setHostnameMethod.invoke(socket, hostnameToUse)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return socket
    }
}
