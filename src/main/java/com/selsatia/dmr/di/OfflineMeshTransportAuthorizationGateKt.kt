/*
 * Pure decision helpers with no state of their own. The first exactMeshAuthorizationMatches
 * overload compares a full authorization binding with the engine's runtime binding in stages. A
 * configured runtime without a session may only select or connect. An attested session without a
 * channel may do anything but PTT. A bound channel also needs matching call target, route and
 * gateway. The second overload checks only mode, node role and the transport each mode maps to.
 */
@file:JvmName("OfflineMeshTransportAuthorizationGateKt")

package com.selsatia.dmr.di

import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.TransportAuthorizationDecision
import com.selsatia.dmr.engine.api.TransportAuthorizationOperation
import com.selsatia.dmr.engine.mesh.MeshRuntimeStatus
import com.selsatia.dmr.engine.mesh.OfflineMeshAuthorizationBinding
import com.selsatia.dmr.engine.mesh.OfflineMeshMode
import com.selsatia.dmr.engine.mesh.OfflineMeshOperatingProfile
import com.selsatia.dmr.engine.mesh.OfflineMeshRuntimeAuthorizationBinding

internal fun cj1RfTransportAuthorizationDecision(
    cj1RfPrimaryDevice: Boolean,
): TransportAuthorizationDecision = if (cj1RfPrimaryDevice) {
    TransportAuthorizationDecision.allow()
} else {
    TransportAuthorizationDecision.deny("CJ1_RF_UNAVAILABLE_ON_THIS_DEVICE")
}

internal fun exactMeshAuthorizationMatches(
    authorization: OfflineMeshAuthorizationBinding,
    runtime: OfflineMeshRuntimeAuthorizationBinding,
    transport: CommunicationTransport,
    operation: TransportAuthorizationOperation,
): Boolean {
    // Base gate: the runtime must be configured and match the authorized mode, role, release and
    // link kind, and the requested transport must be the one the runtime mode uses.
    if (
        !runtime.configured ||
            authorization.profile.mode != runtime.mode ||
            authorization.profile.nodeRole != runtime.nodeRole ||
            authorization.releaseId != runtime.releaseId ||
            authorization.linkKind != runtime.linkKind ||
            transport != runtime.mode.transport
    ) return false
    if (!runtime.connectedSession) {
        // Without a connected session, only selection and link establishment may proceed.
        return operation == TransportAuthorizationOperation.SELECT ||
            operation == TransportAuthorizationOperation.CONNECT
    }
    // Both the live session fields and the recorded evidence fields must agree with the
    // authorization; evidenceReleaseId and evidenceLinkKind are checked against the
    // authorization's own releaseId and linkKind.
    if (
        !runtime.sessionAttested ||
            runtime.identityFingerprint != authorization.identityFingerprint ||
            runtime.evidenceId != authorization.evidenceId ||
            runtime.evidenceReleaseId != authorization.releaseId ||
            runtime.evidenceLinkKind != authorization.linkKind ||
            runtime.evidenceIdentityFingerprint != authorization.identityFingerprint
    ) return false
    val channelId = runtime.channelId
    // With no channel bound, every operation except PTT passes; SELECT or CONNECT is allowed here,
    // while PTT is refused.
    if (channelId == null) return operation != TransportAuthorizationOperation.PTT
    if (
        channelId != authorization.channelId ||
            runtime.callType != authorization.callType ||
            runtime.destinationTalkgroupId != authorization.destinationTalkgroupId ||
            runtime.destinationRadioId != authorization.destinationRadioId
    ) return false
    // Once a channel is bound, a missing route id or epoch refuses every operation.
    val routeId = runtime.routeId ?: return false
    val routeEpoch = runtime.routeEpoch ?: return false
    // Routes match on the id and epoch pair: if route A is authorized at epoch 3 and the runtime
    // reports A at epoch 4, the result is false.
    val authorizedRoute = authorization.routes.any {
        it.routeId == routeId && it.routeEpoch == routeEpoch
    }
    if (!authorizedRoute) return false
    if (authorization.profile.mode == OfflineMeshMode.GATEWAY) {
        return runtime.gatewayId == authorization.gatewayNodeId &&
            runtime.gatewayRouteEpoch == authorization.gatewayRouteEpoch
    }
    // Modes other than GATEWAY require that neither side names a gateway.
    return authorization.gatewayNodeId == null && runtime.gatewayId == null
}

internal fun exactMeshAuthorizationMatches(
    profile: OfflineMeshOperatingProfile,
    runtime: MeshRuntimeStatus,
    transport: CommunicationTransport,
): Boolean {
    if (profile.mode != runtime.mode || profile.nodeRole != runtime.nodeRole) return false
    // The when is exhaustive over OfflineMeshMode, so each mode accepts exactly one transport.
    return when (profile.mode) {
        OfflineMeshMode.DIRECT -> transport == CommunicationTransport.OFFLINE_DIRECT
        OfflineMeshMode.MULTI_HOP -> transport == CommunicationTransport.OFFLINE_MESH
        OfflineMeshMode.GATEWAY -> transport == CommunicationTransport.MESH_GATEWAY
    }
}
