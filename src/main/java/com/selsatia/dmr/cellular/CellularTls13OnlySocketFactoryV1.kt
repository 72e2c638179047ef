/*
 * Wraps an SSLSocketFactory so each socket it creates must target one fixed IP address and may use
 * only TLS 1.3 with HTTPS endpoint identification. Each overridden createSocket first checks the
 * host or address, throwing IllegalArgumentException on mismatch before the delegate is called. It
 * then passes the delegate's socket through configure. Cipher suite queries are forwarded
 * unchanged.
 */
package com.selsatia.dmr.cellular

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class CellularTls13OnlySocketFactoryV1(
    private val delegate: SSLSocketFactory,
    private val expectedIpAddress: String
) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(
        socket: Socket,
        host: String,
        port: Int,
        autoClose: Boolean
    ): Socket {
        requireExpectedHost(host)
        return configure(delegate.createSocket(socket, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket {
        requireExpectedHost(host)
        return configure(delegate.createSocket(host, port))
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        requireExpectedHost(host)
        return configure(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        requireExpectedAddress(host)
        return configure(delegate.createSocket(host, port))
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        requireExpectedAddress(address)
        return configure(delegate.createSocket(address, port, localAddress, localPort))
    }

    private fun requireExpectedHost(host: String) {
        require(host == expectedIpAddress) {
            "CELLULAR_TLS_ENDPOINT_MISMATCH"
        }
    }

    private fun requireExpectedAddress(address: InetAddress) {
        // hostAddress yields the textual IP, so an IPv6 address must match in exactly the text
        // form hostAddress produces.
        require(address.hostAddress == expectedIpAddress) {
            "CELLULAR_TLS_ENDPOINT_MISMATCH"
        }
    }

    // Restricts the socket to TLS 1.3 and enables hostname verification.
    private fun configure(socket: Socket): Socket {
        // A delegate that returns a non-SSL socket raises IllegalStateException instead of that
        // socket being returned unconfigured.
        val ssl = socket as? SSLSocket
            ?: error("CELLULAR_TLS_SOCKET_INVALID")
        ssl.enabledProtocols = arrayOf("TLSv1.3")
        val parameters = ssl.sslParameters
        // Protocols are set again in the parameters because assigning sslParameters below replaces
        // the socket's protocol list with the one these parameters carry.
        parameters.protocols = arrayOf("TLSv1.3")
        // With HTTPS identification, the handshake checks the peer certificate against the host
        // the socket was created for.
        parameters.endpointIdentificationAlgorithm = "HTTPS"
        ssl.sslParameters = parameters
        return socket
    }
}
