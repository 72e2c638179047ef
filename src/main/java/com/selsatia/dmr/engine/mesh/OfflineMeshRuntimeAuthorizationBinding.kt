/*
 * Flat record of runtime authorization facts: configuration, session attestation, evidence
 * identity, and the chosen channel, call target, route and gateway.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

/**
 * Nullable fields allow any of these values to be absent, and as a data class it compares by value
 * and supports copy.
 */
data class OfflineMeshRuntimeAuthorizationBinding(
    val configured: Boolean,
    val releaseId: String?,
    val mode: OfflineMeshMode,
    val nodeRole: MeshNodeRole,
    val linkKind: AndroidMeshLinkKind?,
    val connectedSession: Boolean,
    val sessionAttested: Boolean,
    val identityFingerprint: String?,
    val evidenceId: String?,
    val evidenceReleaseId: String?,
    val evidenceLinkKind: AndroidMeshLinkKind?,
    val evidenceIdentityFingerprint: String?,
    val channelId: String?,
    val callType: CommunicationCallType?,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val routeId: String?,
    val routeEpoch: Long?,
    val gatewayId: String?,
    val gatewayRouteEpoch: Long?,
)
