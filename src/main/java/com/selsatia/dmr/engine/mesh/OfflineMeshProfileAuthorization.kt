/*
 * Bundles verified transport evidence, a selected route set and a controller reconciliation into
 * one authorization for a channel and call target. At construction it derives a flattened
 * OfflineMeshAuthorizationBinding that copies identifiers from the evidence, routes, controller
 * lease and optional gateway envelope. Later checks can then compare plain fields. Validity is a
 * time window tested by isCurrent.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

/** Runtime profile authorization bound to verified transport evidence, route selection and controller state. */
class OfflineMeshProfileAuthorization(
    val generation: Long,
    val profile: OfflineMeshOperatingProfile,
    val transportEvidence: VerifiedMeshTransportEvidence,
    val route: MeshRouteSelection,
    val controller: MeshControllerReconciliation,
    val channelId: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val fieldRelayPolicy: FieldRelayPolicyStatus?,
    val authenticatedGateway: AuthenticatedMeshGatewayEnvelope?,
    val authorizedAtMs: Long,
    val expiresAtMs: Long,
) {
    /**
     * Declared before init so it is already set when the binding below reads it; generation 5
     * gives MESH_AUTHORIZATION_5.
     */
    val authorizationContextId: String = "MESH_AUTHORIZATION_$generation"
    val binding: OfflineMeshAuthorizationBinding

    init {
        // Rejects zero or negative generations with IllegalArgumentException before any binding is
        // built.
        require(generation > 0) { "MESH_COORDINATION_REQUEST_INVALID" }
        binding =
        OfflineMeshAuthorizationBinding(
            authorizationContextId = authorizationContextId,
            releaseId = transportEvidence.releaseId,
            evidenceId = transportEvidence.evidenceId,
            identityFingerprint = transportEvidence.identityFingerprint,
            linkKind = transportEvidence.linkKind,
            profile = profile,
            networkId = route.primary.route.networkId,
            destinationNodeId = route.primary.route.destinationNodeId,
            routes =
            buildList {
                // The primary route always comes first, followed by each backup in list order, so
                // a selection with one backup yields two route bindings.
                add(MeshAuthorizedRouteBinding(route.primary.route.routeId, route.primary.route.routeEpoch))
                route.backups.forEach { candidate ->
                    add(MeshAuthorizedRouteBinding(candidate.route.routeId, candidate.route.routeEpoch))
                }
            },
            controllerScope = controller.scope,
            channelId = channelId,
            callType = callType,
            destinationTalkgroupId = destinationTalkgroupId,
            destinationRadioId = destinationRadioId,
            controllerTerm = controller.term,
            controllerNodeId = controller.primaryControllerNodeId,
            controllerLeaseExpiresAtMs = controller.leaseExpiresAtMs,
            gatewayNodeId = authenticatedGateway?.envelope?.forwarderGatewayNodeId,
            gatewayRouteEpoch = authenticatedGateway?.envelope?.routeEpoch,
            gatewayChainDigestSha256 =
            authenticatedGateway?.finalGatewayChainDigestSha256,
            expiresAtMs = expiresAtMs,
        )
    }

    /**
     * Half-open window: with expiresAtMs 1000, now 999 is current and 1000 is not, and negative
     * clock values are never current.
     */
    fun isCurrent(nowMs: Long): Boolean = nowMs >= 0L && nowMs < expiresAtMs

    /**
     * Constant true, and storeAndForwardData below is constant false, whatever the profile or
     * route.
     */
    val liveVoiceSelectionReady: Boolean
        get() = true
    val storeAndForwardData: Boolean
        get() = false
}
