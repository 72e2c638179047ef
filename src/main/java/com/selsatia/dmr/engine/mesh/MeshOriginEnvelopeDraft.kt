/*
 * Holds every origin-envelope field except the signer fingerprint and signature, so it can produce
 * the bytes to sign and then the finished envelope. canonicalBytes seals with an empty signature
 * and hands the result to SecureMeshEnvelopeCodec.canonicalOrigin. The caller then passes the same
 * fingerprint and the resulting signature to seal to get the MeshOriginEnvelope.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType

public class MeshOriginEnvelopeDraft(
    public val protocolVersion: Int = 1,
    public val networkId: String,
    public val messageId: String,
    public val callId: String,
    public val sourceNodeId: String,
    public val sourceRadioId: Int,
    public val callType: CommunicationCallType,
    public val destinationTalkgroupId: Int?,
    public val destinationRadioId: Int?,
    public val messageKind: MeshMessageKind,
    public val sequence: Long,
    public val timestampMs: Long,
    public val expiresAtMs: Long,
    public val initialHopLimit: Int,
    public val payloadSha256: String,
) {
    // Signing input: the sealed envelope with an empty signature.
    public fun canonicalBytes(signerCredentialFingerprint: String): ByteArray =
        SecureMeshEnvelopeCodec.canonicalOrigin(
            seal(signerCredentialFingerprint, signatureBase64Url = ""),
        )

    /**
     * Arguments are passed by position, so their order must track MeshOriginEnvelope's
     * constructor. The fingerprint is also inside the envelope that canonicalBytes builds, so both
     * calls need the same value.
     */
    public fun seal(
        signerCredentialFingerprint: String,
        signatureBase64Url: String,
    ): MeshOriginEnvelope =
        MeshOriginEnvelope(
            protocolVersion, networkId, messageId, callId, sourceNodeId, sourceRadioId, callType,
            destinationTalkgroupId, destinationRadioId, messageKind, sequence, timestampMs,
            expiresAtMs, initialHopLimit, payloadSha256, signerCredentialFingerprint,
            signatureBase64Url,
        )
}
