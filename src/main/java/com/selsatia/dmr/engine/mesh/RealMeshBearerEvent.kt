/*
 * Events a bearer session reports: a peer discovered or lost by handle, a duplex channel ready for
 * a discovered peer, and faults that carry a code and a scope.
 */
package com.selsatia.dmr.engine.mesh

sealed interface RealMeshBearerEvent {
    data class PeerDiscovered(val peer: DiscoveredMeshBearerPeer) : RealMeshBearerEvent

    data class PeerLost(val handle: String) : RealMeshBearerEvent

    data class PeerChannelReady(
        val peer: DiscoveredMeshBearerPeer,
        val channel: RealMeshDuplexChannel,
    ) : RealMeshBearerEvent

    data class Fault(
        val code: String,
        val scope: RealMeshBearerFaultScope,
    ) : RealMeshBearerEvent
}
