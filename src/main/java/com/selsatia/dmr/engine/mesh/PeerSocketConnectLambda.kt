/*
 * Opens a socket to the peer's IPv6 address and port through the network's own socket factory, so
 * traffic goes over that network rather than the default one. On success the socket becomes the
 * peer's channel in the session. Any error is published as a channel fault for the handle, tagged
 * with the callback that started the attempt.
 */
package com.selsatia.dmr.engine.mesh

import android.net.ConnectivityManager
import android.net.Network
import java.net.Inet6Address

internal class PeerSocketConnectLambda(
    private val network: Network,
    private val address: Inet6Address,
    private val port: Int,
    private val session: AndroidWifiAwareBearerSession,
    private val peer: AndroidWifiAwareBearerSession.AwarePeer,
    private val expectedCallback: ConnectivityManager.NetworkCallback,
    private val handle: String,
) {
    suspend operator fun invoke() {
        runCatching {
            network.socketFactory.createSocket(address, port)
        }.onSuccess { socket ->
            session.publishChannel(peer, socket, expectedCallback)
        }.onFailure {
            session.publishFault(handle, "MESH_BEARER_CHANNEL_FAILED", expectedCallback)
        }
    }
}
