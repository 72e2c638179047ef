/*
 * Waits for one incoming connection on the peer's server socket. On success the socket is handed
 * to the session as the peer's channel. Any failure, including the socket being closed while
 * waiting, is reported as a channel fault for the handle, tagged with the launching callback.
 */
package com.selsatia.dmr.engine.mesh

import android.net.ConnectivityManager
import java.net.ServerSocket

internal class PeerServerAcceptLambda(
    private val serverSocket: ServerSocket,
    private val session: AndroidWifiAwareBearerSession,
    private val peer: AndroidWifiAwareBearerSession.AwarePeer,
    private val expectedCallback: ConnectivityManager.NetworkCallback,
    private val handle: String,
) {
    suspend operator fun invoke() {
        runCatching {
            serverSocket.accept()
        }.onSuccess { socket ->
            session.publishChannel(peer, socket, expectedCallback)
        }.onFailure {
            session.publishFault(handle, "MESH_BEARER_CHANNEL_FAILED", expectedCallback)
        }
    }
}
