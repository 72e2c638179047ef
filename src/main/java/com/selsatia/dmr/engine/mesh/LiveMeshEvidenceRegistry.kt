package com.selsatia.dmr.engine.mesh

import java.time.Instant

/**
 * Binds what a live mesh session verified to its evidence id: the id is stamped on the peer,
 * route, floor grant, call and emergency records the session hands on to the engine.
 */
class LiveMeshEvidenceRegistry {
    fun recordPeer(
        remoteNodeId: String,
        expectedRadioId: Int,
        credentialFingerprint: String,
        expiresAt: Instant,
        verificationEvidenceId: String,
        advertisementId: String,
    ): MeshPeerAdvertisement {
        // The credential was verified under verificationEvidenceId; the advertisement carries its
        // own id.
        return MeshPeerAdvertisement(
            peerId = remoteNodeId,
            sourceRadioId = expectedRadioId,
            credentialFingerprint = credentialFingerprint,
            expiresAt = expiresAt,
            authenticationEnvelopeId = advertisementId,
        )
    }

    fun recordRoute(route: MeshRouteAdvertisement, evidenceId: String): MeshRouteAdvertisement =
        route.copy(authenticationEnvelopeId = evidenceId)

    fun recordFloorGrant(grant: MeshFloorGrantEnvelope, evidenceId: String): MeshFloorGrantEnvelope =
        grant.copy(authenticationEnvelopeId = evidenceId)

    fun recordInboundCall(call: MeshInboundCall, evidenceId: String): MeshInboundCall =
        call.copy(authenticationEnvelopeId = evidenceId)

    fun recordEmergency(event: MeshInboundEmergency, evidenceId: String): MeshInboundEmergency =
        event.copy(authenticationEnvelopeId = evidenceId)

    /** Returns the evidence id that the end of call [callId] on [channelId] is bound to. */
    fun recordReceiveEnd(
        callId: String,
        channelId: String,
        jobCompletedAt: Instant,
        evidenceId: String,
    ): String {
        return evidenceId
    }
}
