/*
 * Wraps an SSLSocketFactory: every createSocket overload hands off to the delegate and passes the
 * new socket through configure, which limits it to TLS 1.3 and turns on HTTPS endpoint
 * identification. Cipher suite lists come unchanged from the delegate, so only protocol and host
 * checking are changed here.
 */
package com.selsatia.dmr.core.identity

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class Tls13OnlySocketFactoryV1(
  private val delegate: SSLSocketFactory,
) : SSLSocketFactory() {
  override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
  override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

  override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
    configure(delegate.createSocket(socket, host, port, autoClose))

  override fun createSocket(host: String, port: Int): Socket =
    configure(delegate.createSocket(host, port))

  override fun createSocket(
    host: String,
    port: Int,
    localHost: InetAddress,
    localPort: Int,
  ): Socket = configure(delegate.createSocket(host, port, localHost, localPort))

  override fun createSocket(host: InetAddress, port: Int): Socket =
    configure(delegate.createSocket(host, port))

  override fun createSocket(
    address: InetAddress,
    port: Int,
    localAddress: InetAddress,
    localPort: Int,
  ): Socket =
    configure(delegate.createSocket(address, port, localAddress, localPort))

  private fun configure(socket: Socket): Socket {
    // A delegate that returns a non-SSL socket fails with an IllegalStateException instead of
    // giving back an unprotected connection.
    val sslSocket = socket as? SSLSocket ?: error("PROVISIONING_TLS_SOCKET_INVALID")
    sslSocket.enabledProtocols = arrayOf("TLSv1.3")
    // The sslParameters getter returns a copy, so the edited parameters must be set back before
    // they take effect.
    sslSocket.sslParameters = sslSocket.sslParameters.apply {
      protocols = arrayOf("TLSv1.3")
      // With "HTTPS", the handshake checks the server certificate against the host the socket was
      // opened for.
      endpointIdentificationAlgorithm = "HTTPS"
    }
    return socket
  }
}
