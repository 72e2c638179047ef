/*
 * Holds a credential check result that binds a credential to one node, role and optional radio ID
 * until validUntilMs.
 */
package com.selsatia.dmr.engine.mesh

import java.util.Collections

class MeshCredentialVerification(
    val status: MeshCredentialVerificationStatus,
    val credentialFingerprint: String,
    val publicKeyFingerprintSha256: String,
    val boundNodeId: String,
    val boundOriginRadioId: Int?,
    val boundRole: MeshNodeRole,
    allowedGatewayBridges: Set<MeshGatewayBridgeAuthorization> = emptySet(),
    val validUntilMs: Long,
    val verificationEvidenceId: String,
) {
    /**
     * Copies the argument into a LinkedHashSet, keeping insertion order and dropping duplicates,
     * then wraps it read-only so later changes to the caller's set don't show here.
     */
    val allowedGatewayBridges: Set<MeshGatewayBridgeAuthorization> =
        Collections.unmodifiableSet(LinkedHashSet(allowedGatewayBridges))
}
