/*
 * Checks secure mesh transit envelopes and their signatures. validateStructure checks the origin
 * fields, then the addressing for the call type, then freshness against the policy. Last, it walks
 * the transit hops, recomputing each expected digest with SecureMeshEnvelopeCodec.
 * verifyMeshSignature first rejects non-canonical signature text, then turns the verifier's result
 * into a trust decision. Both rely on the shared identifier, fingerprint and signature-text
 * helpers below.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.Base64

/**
 * Failures map to decisions in order. Bad signature text returns SIGNATURE_INVALID before the
 * verifier is called. A thrown exception or failed Result gives CHECK_FAILED. Any mismatch between
 * the verified binding and the claimed identity gives CREDENTIAL_BINDING_INVALID. The radio, role
 * and gateway-bridge checks apply only when those arguments are non-null.
 */
internal fun verifyMeshSignature(
    verifier: MeshEnvelopeSignatureVerifier,
    credentialFingerprint: String,
    claimedNodeId: String,
    claimedOriginRadioId: Int?,
    canonicalEnvelope: ByteArray,
    signatureBase64Url: String,
    nowMs: Long,
    requiredRole: MeshNodeRole? = null,
    requiredGatewayBridge: MeshGatewayBridgeAuthorization? = null,
): MeshSignatureTrustDecision {
    val signatureDer = decodeCanonicalSignature(signatureBase64Url)
        ?: return MeshSignatureTrustDecision.SIGNATURE_INVALID
    val request = MeshSignatureVerificationRequest(
        credentialFingerprint = credentialFingerprint,
        claimedNodeId = claimedNodeId,
        claimedOriginRadioId = claimedOriginRadioId,
        canonicalEnvelope = canonicalEnvelope,
        signature = signatureDer,
        nowMs = nowMs,
    )
    // fold is inline, so each return inside its lambdas leaves verifyMeshSignature itself.
    // runCatching around getOrThrow routes both exceptions and failed Results to onFailure.
    runCatching { verifier.verify(request).getOrThrow() }.fold(
        onSuccess = { verification ->
            when {
                verification.status == MeshCredentialVerificationStatus.SIGNATURE_INVALID ->
                    return MeshSignatureTrustDecision.SIGNATURE_INVALID
                // validUntilMs equal to nowMs already counts as expired.
                verification.status != MeshCredentialVerificationStatus.VERIFIED ||
                    verification.credentialFingerprint != credentialFingerprint ||
                    !validFingerprint(verification.publicKeyFingerprintSha256) ||
                    verification.boundNodeId != claimedNodeId ||
                    (claimedOriginRadioId != null && verification.boundOriginRadioId != claimedOriginRadioId) ||
                    (requiredRole != null && verification.boundRole != requiredRole) ||
                    (requiredGatewayBridge != null && requiredGatewayBridge !in verification.allowedGatewayBridges) ||
                    verification.validUntilMs <= nowMs ||
                    !validOpaqueId(verification.verificationEvidenceId) ->
                    return MeshSignatureTrustDecision.CREDENTIAL_BINDING_INVALID
            }
        },
        onFailure = { return MeshSignatureTrustDecision.CHECK_FAILED },
    )
    return MeshSignatureTrustDecision.VERIFIED
}

/**
 * Returns null when the envelope is well formed and current, otherwise the first failure found.
 */
internal fun validateStructure(
    envelope: MeshTransitEnvelope,
    nowMs: Long,
    policy: MeshEnvelopeValidationPolicy,
): MeshEnvelopeValidationCode? {
    val origin = envelope.origin
    // The path must start at the source node, hold no repeats, and have one node per consumed hop
    // plus the origin. For example, initialHopLimit 5 with remainingHopLimit 3 needs exactly 3
    // path entries and 3 transit hops.
    if (origin.protocolVersion != policy.expectedProtocolVersion ||
        !validNetworkId(origin.networkId) ||
        !validOpaqueId(origin.messageId) ||
        !validOpaqueId(origin.callId) ||
        !validNodeId(origin.sourceNodeId) ||
        !validRadioAddress(origin.sourceRadioId) ||
        origin.sequence < 0L ||
        origin.timestampMs < 0L ||
        origin.expiresAtMs <= origin.timestampMs ||
        origin.initialHopLimit !in 1..MAX_HOP_LIMIT ||
        !SHA256_REGEX.matches(origin.payloadSha256) ||
        !validFingerprint(origin.signerCredentialFingerprint) ||
        !validSignatureTextBounds(origin.signatureBase64Url) ||
        envelope.routeEpoch < 1L ||
        envelope.remainingHopLimit !in 0..origin.initialHopLimit ||
        envelope.path.isEmpty() ||
        envelope.path.size > MAX_HOP_LIMIT + 1 ||
        !envelope.path.all(::validNodeId) ||
        envelope.path.toSet().size != envelope.path.size ||
        envelope.path.first() != origin.sourceNodeId ||
        envelope.path.size != origin.initialHopLimit - envelope.remainingHopLimit + 1 ||
        envelope.transitHops.size != envelope.path.size
    ) return MeshEnvelopeValidationCode.STRUCTURE_INVALID

    // Exactly one destination field is set for GROUP and PRIVATE, and neither for ALL_CALL.
    when (origin.callType) {
        CommunicationCallType.GROUP -> if (
            origin.destinationTalkgroupId == null ||
            !validRadioAddress(origin.destinationTalkgroupId) ||
            origin.destinationRadioId != null
        ) return MeshEnvelopeValidationCode.ADDRESS_INVALID
        CommunicationCallType.PRIVATE -> if (
            origin.destinationRadioId == null ||
            !validRadioAddress(origin.destinationRadioId) ||
            origin.destinationTalkgroupId != null
        ) return MeshEnvelopeValidationCode.ADDRESS_INVALID
        CommunicationCallType.ALL_CALL -> if (
            origin.destinationTalkgroupId != null ||
            origin.destinationRadioId != null
        ) return MeshEnvelopeValidationCode.ADDRESS_INVALID
    }

    val maximumLifetimeMs = if (origin.messageKind == MeshMessageKind.LIVE_VOICE) {
        policy.maximumLiveVoiceLifetimeMs
    } else {
        policy.maximumMessageLifetimeMs
    }
    // With nowMs 1000 and skew 500, timestamps up to 1500 pass. An envelope whose expiresAtMs
    // equals nowMs is already stale.
    if (nowMs < 0L ||
        origin.timestampMs > maximumFutureTimestamp(nowMs, policy.maximumFutureSkewMs) ||
        nowMs >= origin.expiresAtMs ||
        origin.expiresAtMs - origin.timestampMs > maximumLifetimeMs
    ) return MeshEnvelopeValidationCode.NOT_CURRENT

    // The chain starts from an anchor bound to the origin and routeEpoch. Each hop must quote the
    // digest of the hop before it, so a dropped, reordered or altered hop fails here.
    var expectedPreviousDigest = SecureMeshEnvelopeCodec.transitAnchorDigest(origin, envelope.routeEpoch)
    envelope.transitHops.forEachIndexed { index, hop ->
        val expectedPrefix = envelope.path.subList(0, index + 1)
        // Hop i covers the first i+1 path nodes and carries initialHopLimit minus i. With an
        // initial limit of 5, hop 2 must carry 3.
        if (hop.hopIndex != index ||
            hop.remainingHopLimit != origin.initialHopLimit - index ||
            hop.remainingHopLimit !in 0..origin.initialHopLimit ||
            hop.path != expectedPrefix ||
            hop.nodeId != expectedPrefix.last() ||
            !validNodeId(hop.nodeId) ||
            !validFingerprint(hop.credentialFingerprint) ||
            !SHA256_REGEX.matches(hop.previousChainDigestSha256) ||
            hop.previousChainDigestSha256 != expectedPreviousDigest ||
            !validSignatureTextBounds(hop.signatureBase64Url)
        ) return MeshEnvelopeValidationCode.TRANSIT_CHAIN_INVALID
        expectedPreviousDigest = SecureMeshEnvelopeCodec.transitHopDigest(origin, envelope.routeEpoch, hop)
    }
    // last() cannot throw, because the structure check above requires transitHops to match the
    // non-empty path in size.
    val latestHop = envelope.transitHops.last()
    if (latestHop.remainingHopLimit != envelope.remainingHopLimit ||
        latestHop.path != envelope.path ||
        latestHop.nodeId != envelope.path.last()
    ) return MeshEnvelopeValidationCode.TRANSIT_CHAIN_INVALID
    return null
}

/**
 * A padded or non-canonical encoding returns null, as do out-of-range lengths and decoder
 * exceptions. The inner returns leave this function directly, since also and runCatching are
 * inline.
 */
internal fun decodeCanonicalSignature(value: String): ByteArray? {
    if (value.isBlank() || value.length > MAX_SIGNATURE_TEXT_LENGTH || '=' in value) return null
    return runCatching {
        Base64.getUrlDecoder().decode(value).also { decoded ->
            if (decoded.size !in MIN_SIGNATURE_BYTES..MAX_SIGNATURE_BYTES) return null
            // Reject a different character encoding of the same raw bytes.
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value) return null
        }
    }.getOrNull()
}

/**
 * Checks only length and character set, without decoding. decodeCanonicalSignature does the strict
 * check.
 */
internal fun validSignatureTextBounds(value: String): Boolean =
    value.length in MIN_SIGNATURE_TEXT_LENGTH..MAX_SIGNATURE_TEXT_LENGTH &&
        value.all { it.isLetterOrDigit() || it == '-' || it == '_' }

/**
 * Node and network identifiers share one rule: 8 to 128 characters, starting with a letter or
 * digit.
 */
internal fun validNodeId(value: String): Boolean =
    value.length in 8..128 && IDENTIFIER_REGEX.matches(value)

internal fun validNetworkId(value: String): Boolean =
    value.length in 8..128 && IDENTIFIER_REGEX.matches(value)

/**
 * Opaque identifiers, such as message, call and evidence ids, need at least 16 characters.
 */
internal fun validOpaqueId(value: String): Boolean =
    value.length in 16..128 && IDENTIFIER_REGEX.matches(value)

/**
 * Accepts exactly 64 lowercase hexadecimal characters.
 */
internal fun validFingerprint(value: String): Boolean = FINGERPRINT_REGEX.matches(value)

internal fun validRadioAddress(value: Int): Boolean = value in RADIO_ID_RANGE

// Saturates at Long.MAX_VALUE instead of overflowing.
internal fun maximumFutureTimestamp(nowMs: Long, allowedSkewMs: Long): Long =
    if (nowMs > Long.MAX_VALUE - allowedSkewMs) Long.MAX_VALUE else nowMs + allowedSkewMs

/**
 * Bounds initialHopLimit, so a path holds at most 33 nodes.
 */
private const val MAX_HOP_LIMIT = 32
private const val MIN_SIGNATURE_BYTES = 32
private const val MAX_SIGNATURE_BYTES = 512
/**
 * 43 is the unpadded base64url length of 32 bytes, the minimum signature size.
 */
private const val MIN_SIGNATURE_TEXT_LENGTH = 43
private const val MAX_SIGNATURE_TEXT_LENGTH = 1024
private const val EMPTY_SIGNATURE = ""

private val RADIO_ID_RANGE = 1..16776415
private val IDENTIFIER_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]*$")
private val SHA256_REGEX = Regex("^[a-f0-9]{64}$")
private val FINGERPRINT_REGEX = Regex("^[a-f0-9]{64}$")
