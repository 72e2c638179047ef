/*
 * Bundles everything a single mesh call is bound to: the identity, link, profile, network,
 * destination node, authorized routes, controller lease, target channel and callee, an optional
 * gateway, and an expiry time. All checks run in init through require, so a failed check throws
 * IllegalArgumentException and no instance exists that breaks them.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.ArrayList
import java.util.Collections

class OfflineMeshAuthorizationBinding(
    val authorizationContextId: String,
    val releaseId: String,
    val evidenceId: String,
    val identityFingerprint: String,
    val linkKind: AndroidMeshLinkKind,
    val profile: OfflineMeshOperatingProfile,
    val networkId: String,
    val destinationNodeId: String,
    routes: Collection<MeshAuthorizedRouteBinding>,
    val controllerScope: MeshControllerScope,
    val channelId: String,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val controllerTerm: Long,
    val controllerNodeId: String,
    val controllerLeaseExpiresAtMs: Long,
    val gatewayNodeId: String?,
    val gatewayRouteEpoch: Long?,
    val gatewayChainDigestSha256: String?,
    val expiresAtMs: Long,
) {
    /**
     * Copies the given routes into a new list and wraps it read-only, so later changes to the
     * caller's collection do not reach this binding.
     */
    val routes: List<MeshAuthorizedRouteBinding> = Collections.unmodifiableList(ArrayList(routes))

    init {
        require(authorizationContextId.isNotBlank())
        require(this.routes.isNotEmpty())
        // Each (routeId, routeEpoch) pair may appear only once.
        require(this.routes.map { it.routeId to it.routeEpoch }.distinct().size == this.routes.size)
        // The controller scope must belong to the same network this binding names.
        require(controllerScope.networkId == networkId)
        require(channelId.isNotBlank())
        // The when covers every call type. For example, GROUP with talkgroup 5 passes only if the
        // radio id is null and controllerScope.talkgroupId is also 5. PRIVATE needs a positive
        // radio id and no talkgroup. ALL_CALL needs both ids null.
        when (callType) {
            CommunicationCallType.GROUP -> require(
                destinationTalkgroupId != null &&
                    destinationTalkgroupId > 0 &&
                    destinationRadioId == null &&
                    destinationTalkgroupId == controllerScope.talkgroupId,
            )
            CommunicationCallType.PRIVATE -> require(
                destinationRadioId != null &&
                    destinationRadioId > 0 &&
                    destinationTalkgroupId == null,
            )
            CommunicationCallType.ALL_CALL -> require(
                destinationTalkgroupId == null &&
                    destinationRadioId == null,
            )
        }
        require(controllerTerm >= 1L)
        require(controllerLeaseExpiresAtMs > 0L)
        // The three gateway fields go together: either all are null or none is.
        require((gatewayNodeId == null) == (gatewayRouteEpoch == null))
        require((gatewayNodeId == null) == (gatewayChainDigestSha256 == null))
    }
}
