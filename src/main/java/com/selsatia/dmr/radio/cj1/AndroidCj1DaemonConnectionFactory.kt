/*
 * Connects a new filesystem-namespace local socket to the radio daemon's socket path and wraps it
 * in a daemon connection, closing the socket again whenever connecting or wrapping fails.
 */
package com.selsatia.dmr.radio.cj1

import android.net.LocalSocket
import android.net.LocalSocketAddress

internal object AndroidCj1DaemonConnectionFactory : Cj1DaemonConnectionFactory {

    override fun connect(timeoutMs: Int): Cj1DaemonConnection {
        val socket = LocalSocket()
        return runCatching {
            socket.connect(
                LocalSocketAddress(
                    "/dev/socket/linkdradiod",
                    LocalSocketAddress.Namespace.FILESYSTEM,
                ),
            )
            AndroidCj1DaemonConnection(socket)
        }.getOrElse { failure ->
            runCatching { socket.close() }
            throw failure
        }
    }
}
