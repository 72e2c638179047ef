/*
 * Network callback for one Wi-Fi Aware peer's data path, tied to a handle. Each event except
 * onUnavailable first asks the session whether this instance still owns the handle, so stale
 * callbacks do nothing. With a server socket, this side accepts once the network is available.
 * Without one, it connects to the peer address and port found in the capabilities. Loss removes
 * and closes the channel, then asks the session to retry.
 */
package com.selsatia.dmr.engine.mesh

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.aware.WifiAwareNetworkInfo
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

private class PeerChannelCallback(
    private val session: AndroidWifiAwareBearerSession,
    private val handle: String,
    private val peer: AndroidWifiAwareBearerSession.AwarePeer,
    private val serverSocket: ServerSocket?,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Ensures that accept or connect is launched at most once per callback instance.
     */
    private val channelOpened = AtomicBoolean(false)

    override fun onAvailable(network: Network) {
        if (!session.callbackOwnsCurrentPeer(handle, this, peer)) return
        if (serverSocket != null && channelOpened.compareAndSet(false, true)) {
            session.scope.launch { PeerServerAcceptLambda(serverSocket, session, peer, this@PeerChannelCallback, handle).invoke() }
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        if (!session.callbackOwnsCurrentPeer(handle, this, peer)) return
        // The server side ignores capability updates, and the client side acts only on the first
        // update that wins the flag.
        if (serverSocket != null || !channelOpened.compareAndSet(false, true)) return
        val info = capabilities.transportInfo as? WifiAwareNetworkInfo
        val address = info?.peerIpv6Addr
        val port = info?.port ?: 0
        if (address == null || port !in 1..0xffff) {
            // No usable peer endpoint yet; a later capabilities update may try again.
            channelOpened.set(false)
            return
        }
        session.scope.launch { PeerSocketConnectLambda(network, address, port, session, peer, this@PeerChannelCallback, handle).invoke() }
    }

    override fun onLost(network: Network) {
        if (!session.callbackOwnsCurrentPeer(handle, this, peer)) return
        // The channel is taken out of the map before cleanup and closed afterwards, before the
        // loss is published.
        val channel = session.channels.remove(handle)
        session.cleanupPeerResources(handle, false, this)
        channel?.close()
        session.publishPeerLostAndRetry(handle)
    }

    override fun onUnavailable() {
        session.publishFault(handle, "MESH_BEARER_CHANNEL_FAILED", this)
    }
}
