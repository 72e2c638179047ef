/*
 * Carries a verified node's network, radio, role, expiry and revocation deadlines, talkgroup and
 * call permissions and public key as one value.
 */
package com.selsatia.dmr.engine.mesh

data class LiveMeshVerifiedIdentity(
    val networkId: String,
    val nodeId: String,
    val radioId: Int,
    val credentialFingerprint: String,
    val nodeRole: MeshNodeRole,
    val expiresAtMs: Long,
    val revocationValidUntilMs: Long,
    val allowedTalkgroupIds: Set<Int>,
    val privateCallsAllowed: Boolean,
    val publicKeySpkiDer: ByteArray,
)
