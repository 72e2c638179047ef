package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationEngine
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineMeshEngine(
    private val configuration: OfflineMeshConfiguration?,
    private val now: () -> Instant,
) : CommunicationEngine {
    private val mutex = Mutex()
    private val authenticatedPeers = linkedMapOf<String, MeshPeerAdvertisement>()
    private var session = newSession()

    suspend fun handleSignal(
        signal: MeshLinkSignal,
        source: MeshSignalSource,
    ) {
        // The source is checked under the lock; the handlers below take the lock themselves.
        if (!mutex.withLock { signalSourceCurrentLocked(source) }) return
        when (signal) {
            is MeshLinkSignal.PeerDiscovered -> acceptPeer(signal.advertisement, source)
            is MeshLinkSignal.PeerLost -> mutex.withLock {
                if (!signalSourceCurrentLocked(source)) return@withLock
                val previous = authenticatedPeers[signal.peerId]
                val authenticatedPayload = signal.authenticationEnvelopeId
                if (
                    authenticatedPayload == null ||
                    previous?.authenticationEnvelopeId == authenticatedPayload
                ) {
                    authenticatedPeers.remove(signal.peerId)
                    refreshNeighborCount()
                }
            }
            is MeshLinkSignal.RouteChanged -> acceptRoute(signal.advertisement, source)
            is MeshLinkSignal.RouteLost -> handleRouteLost(
                routeId = signal.routeId,
                routeEpoch = signal.routeEpoch,
                source = source,
            )
            is MeshLinkSignal.GatewayChanged -> acceptGateway(signal.advertisement, source)
            is MeshLinkSignal.ReceiveStarted -> acceptInboundCall(signal.call, source)
            is MeshLinkSignal.EmergencyReceived -> acceptInboundEmergency(signal.emergency, source)
            is MeshLinkSignal.ReceiveEnded -> endInboundCall(signal, source)
            is MeshLinkSignal.FloorRevoked -> handleFloorRevoked(signal.callId, source)
            is MeshLinkSignal.LinkFault -> if (signal.code == "MESH_IDENTITY_EXPIRED") {
                handleLocalIdentityExpirySignal(source)
            } else {
                handleLinkFault(source)
            }
        }
    }

    private suspend fun acceptPeer(advertisement: MeshPeerAdvertisement, source: MeshSignalSource) {
        if (
            advertisement.peerId.isBlank() ||
            advertisement.sourceRadioId <= 0 ||
            advertisement.credentialFingerprint.isBlank() ||
            advertisement.authenticationEnvelopeId.isBlank() ||
            advertisement.expiresAt <= now()
        ) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        val authenticated = configuration?.security
            ?.authenticatePeer(advertisement)
            ?.getOrNull()
            ?.advertisement
        if (authenticated == null) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        if (
            source.session.acceptAuthenticatedPeer(authenticated).isFailure
        ) {
            recordRejectedFromSignal(source, "MESH_PEER_AUTH_REJECTED")
            return
        }
        mutex.withLock {
            if (!signalSourceCurrentLocked(source)) return@withLock
            authenticatedPeers[authenticated.peerId] = authenticated
            refreshNeighborCount()
        }
    }

}
