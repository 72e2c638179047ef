/*
 * Immutable record of a mesh peer's identity, role, expiry limits, talkgroup and private-call
 * permissions; as a data class, equality compares all ten fields.
 */
package com.selsatia.dmr.engine.mesh

data class VerifiedMeshPeerCredential(
    val networkId: String,
    val nodeId: String,
    val radioId: Int,
    val nodeRole: MeshNodeRole,
    val credentialFingerprint: String,
    val expiresAtMs: Long,
    val revocationValidUntilMs: Long,
    val allowedTalkgroupIds: Set<Int>,
    val privateCallsAllowed: Boolean,
    val verificationEvidenceId: String,
)
