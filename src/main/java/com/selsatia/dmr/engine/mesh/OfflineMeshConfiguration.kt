/*
 * Holds the settings an offline mesh engine runs with: release id, mode, node role, hop limit, and
 * the adapter, identity, readiness-evidence, security and channel-lookup collaborators. The
 * constructor is private, so instances come only from production, which checks the values first
 * and fails with a coded message.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

class OfflineMeshConfiguration private constructor(
    internal val releaseId: String,
    internal val mode: OfflineMeshMode,
    internal val nodeRole: MeshNodeRole,
    internal val maxHopLimit: Int,
    internal val adapter: AndroidMeshLinkAdapter,
    internal val identityProvider: MeshIdentityProvider,
    internal val evidenceGate: MeshReadinessEvidenceGate,
    internal val security: MeshSecurityBoundary,
    internal val channelResolver: MeshChannelResolver,
) {
    companion object {
        fun production(
            releaseId: String,
            mode: OfflineMeshMode,
            nodeRole: MeshNodeRole,
            maxHopLimit: Int,
            adapter: AndroidMeshLinkAdapter,
            identityProvider: MeshIdentityProvider,
            evidenceGate: MeshReadinessEvidenceGate,
            security: MeshSecurityBoundary,
            channelResolver: MeshChannelResolver,
        ): OfflineMeshConfiguration {
            require(releaseId.isNotBlank()) { "MESH_RELEASE_ID_INVALID" }
            // The range is inclusive, so 1 and 32 pass while 0 or 33 fail with
            // MESH_HOP_LIMIT_INVALID.
            require(maxHopLimit in 1..32) { "MESH_HOP_LIMIT_INVALID" }
            require(adapter.supportedCallTypes.isNotEmpty()) { "MESH_ADAPTER_CALL_TYPES_INVALID" }
            // The adapter must list at least one call type, and ALL_CALL may not be one of them.
            // So {GROUP, PRIVATE} passes, while {ALL_CALL} passes the emptiness check and then
            // fails here.
            require(CommunicationCallType.ALL_CALL !in adapter.supportedCallTypes) {
                "MESH_ADAPTER_CALL_TYPES_INVALID"
            }
            // A GATEWAY role is accepted only in GATEWAY mode, while every other role is accepted
            // in any mode.
            require(mode == OfflineMeshMode.GATEWAY || nodeRole != MeshNodeRole.GATEWAY) {
                "MESH_GATEWAY_ROLE_REQUIRES_GATEWAY_MODE"
            }
            return OfflineMeshConfiguration(
                releaseId = releaseId,
                mode = mode,
                nodeRole = nodeRole,
                maxHopLimit = maxHopLimit,
                adapter = adapter,
                identityProvider = identityProvider,
                evidenceGate = evidenceGate,
                security = security,
                channelResolver = channelResolver,
            )
        }
    }
}
