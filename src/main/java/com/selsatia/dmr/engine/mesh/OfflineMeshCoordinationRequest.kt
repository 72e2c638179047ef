/*
 * Carries the inputs for one coordination attempt: the local and destination nodes, network,
 * controller scope, channel and call target, the route and controller candidates and claims, and
 * optional field-relay and gateway data. Unlike the authorization binding, it runs no validation
 * of its own.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.ArrayList
import java.util.Collections

class OfflineMeshCoordinationRequest(
    val profile: OfflineMeshOperatingProfile,
    val linkKind: AndroidMeshLinkKind,
    val identityFingerprint: String,
    val localNodeId: String,
    val networkId: String,
    val destinationNodeId: String,
    val controllerScope: MeshControllerScope,
    val channelId: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int? = null,
    val destinationRadioId: Int? = null,
    routeCandidates: Collection<MeshRouteCandidate>,
    controllerCandidates: Collection<MeshControllerCandidate>,
    controllerClaims: Collection<MeshControllerClaim> = emptyList(),
    val currentPrimaryRouteId: String? = null,
    val fieldRelayState: FieldRelayRuntimeState? = null,
    val fieldRelayDesignation: VerifiedFieldRelayDesignation? = null,
    val fieldRelayGatewayPrerequisites: VerifiedFieldRelayGatewayPrerequisites? = null,
    val gatewayEnvelope: MeshGatewayEnvelope? = null,
) {
    /**
     * Each candidate list is copied and wrapped read-only, so later changes to the caller's
     * collections are not seen. Claims default to an empty list.
     */
    val routeCandidates: List<MeshRouteCandidate> = Collections.unmodifiableList(ArrayList(routeCandidates))
    val controllerCandidates: List<MeshControllerCandidate> =
        Collections.unmodifiableList(ArrayList(controllerCandidates))
    val controllerClaims: List<MeshControllerClaim> =
        Collections.unmodifiableList(ArrayList(controllerClaims))
}
