package com.selsatia.dmr.engine.mesh

/** Inputs for verifying a mesh signature over the exact canonical envelope bytes. */
data class MeshSignatureVerificationRequest(
    val credentialFingerprint: String,
    val claimedNodeId: String,
    val claimedOriginRadioId: Int?,
    val canonicalEnvelope: ByteArray,
    val signature: ByteArray,
    val nowMs: Long,
)
