/*
 * Carries a mesh message's origin metadata: addressing, sequencing, expiry and the starting hop
 * limit, along with a payload SHA-256 digest and a signature linked to a signer credential
 * fingerprint.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

/**
 * This is a plain class rather than a data class, so equality is by reference.
 */
class MeshOriginEnvelope(
    val protocolVersion: Int,
    val networkId: String,
    val messageId: String,
    val callId: String,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val callType: CommunicationCallType,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val messageKind: MeshMessageKind,
    val sequence: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    val initialHopLimit: Int,
    val payloadSha256: String,
    val signerCredentialFingerprint: String,
    val signatureBase64Url: String
)
