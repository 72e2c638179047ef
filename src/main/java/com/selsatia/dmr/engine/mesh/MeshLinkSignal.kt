/*
 * Defines the closed set of events a mesh link reports: peer and route discovery or loss, gateway
 * changes, inbound call start and end, emergencies, floor revocation and link faults. Because the
 * interface is sealed, a `when` over these signals can be exhaustive.
 */
package com.selsatia.dmr.engine.mesh

sealed interface MeshLinkSignal {
    data class PeerDiscovered(val advertisement: MeshPeerAdvertisement) : MeshLinkSignal
    data class PeerLost(
        val peerId: String,
        val authenticationEnvelopeId: String? = null
    ) : MeshLinkSignal

    data class RouteChanged(val advertisement: MeshRouteAdvertisement) : MeshLinkSignal
    /**
     * routeEpoch defaults to null, so a RouteLost can be built from the route id alone.
     */
    data class RouteLost(val routeId: String, val routeEpoch: Long? = null) : MeshLinkSignal
    data class GatewayChanged(val advertisement: MeshGatewayAdvertisement?) : MeshLinkSignal

    data class ReceiveStarted(val call: MeshInboundCall) : MeshLinkSignal
    /**
     * Unlike PeerLost, this signal requires a non-null authentication envelope id.
     */
    data class ReceiveEnded(
        val callId: String,
        val channelId: String,
        val authenticationEnvelopeId: String
    ) : MeshLinkSignal

    data class EmergencyReceived(val emergency: MeshInboundEmergency) : MeshLinkSignal
    data class FloorRevoked(val callId: String) : MeshLinkSignal
    data class LinkFault(val code: String) : MeshLinkSignal
}
