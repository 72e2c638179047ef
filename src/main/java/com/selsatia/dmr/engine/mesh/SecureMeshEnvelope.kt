package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.Base64

/**
 * Kinds of mesh message.
 */
enum class MeshMessageKind {
    TEXT,
    VOICE_NOTE,
    LIVE_VOICE,
    SYSTEM,
}

/**
 * Immutable origin authenticated by the source node.
 */
data class MeshOriginEnvelope private constructor(
    val protocolVersion: Int,
    val networkId: String,
    val messageId: String,
    val callId: String,
    val messageKind: MeshMessageKind,
    val callType: CommunicationCallType,
    val sourceNodeId: String,
    val sourceRadioId: Int,
    val destinationTalkgroupId: Int?,
    val destinationRadioId: Int?,
    val sequence: Long,
    val timestampMs: Long,
    val expiresAtMs: Long,
    val initialHopLimit: Int,
    val payloadSha256: String,
    val signerCredentialFingerprint: String,
    val signatureBase64Url: String,
) {
    companion object {
        /**
         * Only structural fields are stored here. Limits, addresses and the signature are checked
         * by validateStructure and verifyMeshSignature.
         */
        fun create(
            protocolVersion: Int,
            networkId: String,
            messageId: String,
            callId: String,
            messageKind: MeshMessageKind,
            callType: CommunicationCallType,
            sourceNodeId: String,
            sourceRadioId: Int,
            destinationTalkgroupId: Int?,
            destinationRadioId: Int?,
            sequence: Long,
            timestampMs: Long,
            expiresAtMs: Long,
            initialHopLimit: Int,
            payloadSha256: String,
            signerCredentialFingerprint: String,
            signatureBase64Url: String,
        ): MeshOriginEnvelope =
            MeshOriginEnvelope(
                protocolVersion = protocolVersion,
                networkId = networkId,
                messageId = messageId,
                callId = callId,
                messageKind = messageKind,
                callType = callType,
                sourceNodeId = sourceNodeId,
                sourceRadioId = sourceRadioId,
                destinationTalkgroupId = destinationTalkgroupId,
                destinationRadioId = destinationRadioId,
                sequence = sequence,
                timestampMs = timestampMs,
                expiresAtMs = expiresAtMs,
                initialHopLimit = initialHopLimit,
                payloadSha256 = payloadSha256,
                signerCredentialFingerprint = signerCredentialFingerprint,
                signatureBase64Url = signatureBase64Url,
            )
    }
}

/**
 * One relay attestation over the exact immutable [MeshOriginEnvelope] and all
 * previous transit attestations on the path.
 */
data class MeshTransitHop private constructor(
    val nodeId: String,
    val credentialFingerprint: String,
    val path: List<String>,
    val hopIndex: Int,
    val remainingHopLimit: Int,
    val previousChainDigestSha256: String,
    val signatureBase64Url: String,
) {
    companion object {
        fun create(
            nodeId: String,
            credentialFingerprint: String,
            path: List<String>,
            hopIndex: Int,
            remainingHopLimit: Int,
            previousChainDigestSha256: String,
            signatureBase64Url: String,
        ): MeshTransitHop =
            MeshTransitHop(
                nodeId = nodeId,
                credentialFingerprint = credentialFingerprint,
                path = path.toList(),
                hopIndex = hopIndex,
                remainingHopLimit = remainingHopLimit,
                previousChainDigestSha256 = previousChainDigestSha256,
                signatureBase64Url = signatureBase64Url,
            )
    }
}

/**
 * Mesh envelope: the source-authored origin plus the relay path and its transit attestations.
 */
data class MeshTransitEnvelope private constructor(
    val origin: MeshOriginEnvelope,
    val routeEpoch: Long,
    val remainingHopLimit: Int,
    val path: List<String>,
    val transitHops: List<MeshTransitHop>,
) {
    companion object {
        fun create(
            origin: MeshOriginEnvelope,
            routeEpoch: Long,
            remainingHopLimit: Int,
            path: List<String>,
            transitHops: List<MeshTransitHop> = emptyList(),
        ): MeshTransitEnvelope =
            MeshTransitEnvelope(
                origin = origin,
                routeEpoch = routeEpoch,
                remainingHopLimit = remainingHopLimit,
                path = path.toList(),
                transitHops = transitHops.toList(),
            )
    }
}

/**
 * Canonical bytes and decoded signature handed to a [MeshEnvelopeSignatureVerifier].
 */
data class MeshSignatureVerificationRequest(
    val credentialFingerprint: String,
    val nodeId: String,
    val radioId: Int?,
    val canonicalEnvelope: ByteArray,
    val signatureDer: ByteArray,
    val nowMs: Long,
)

enum class MeshSignatureTrustDecision {
    VERIFIED,
    SIGNATURE_INVALID,
    CREDENTIAL_BINDING_INVALID,
    CHECK_FAILED,
}

/**
 * Checks a mesh signature and reports the credential binding that produced it.
 */
fun interface MeshEnvelopeSignatureVerifier {
    fun verify(request: MeshSignatureVerificationRequest): Result<MeshCredentialVerification>
}

data class MeshEnvelopeValidationPolicy(
    val expectedProtocolVersion: Int,
    val maximumMessageLifetimeMs: Long,
    val maximumLiveVoiceLifetimeMs: Long,
    val maximumFutureSkewMs: Long,
    val signatureVerifier: MeshEnvelopeSignatureVerifier,
) {
    init {
        require(expectedProtocolVersion >= 1) { "protocolVersion_invalid" }
        // Same as requiring at least 1. Zero would make every message fail the lifetime check.
        require(maximumMessageLifetimeMs in 1..Long.MAX_VALUE) { "maximumMessageLifetimeMs_invalid" }
        require(maximumLiveVoiceLifetimeMs in 1..Long.MAX_VALUE) { "maximumLiveVoiceLifetimeMs_invalid" }
        // Zero allows no timestamp later than nowMs.
        require(maximumFutureSkewMs in 0..Long.MAX_VALUE) { "maximumFutureSkewMs_invalid" }
    }
}

enum class MeshEnvelopeValidationCode {
    VALID,
    STRUCTURE_INVALID,
    ADDRESS_INVALID,
    NOT_CURRENT,
    TRANSIT_CHAIN_INVALID,
    HOP_LIMIT_EXHAUSTED,
    LOOP_DETECTED,
}

sealed interface MeshEnvelopeValidationResult {
    data object Valid : MeshEnvelopeValidationResult
    data class Rejected(val code: MeshEnvelopeValidationCode) : MeshEnvelopeValidationResult
}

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
        nodeId = claimedNodeId,
        radioId = claimedOriginRadioId,
        canonicalEnvelope = canonicalEnvelope,
        signatureDer = signatureDer,
        nowMs = nowMs,
    )
    // The returns inside fold leave this function, so VERIFIED is reached only when no condition
    // matched.
    runCatching { verifier.verify(request).getOrThrow() }.fold(
        onSuccess = { verification ->
            when {
                // A bad signature is reported before the binding checks. Only a signature that
                // verifies can get CREDENTIAL_BINDING_INVALID.
                verification.status == MeshCredentialVerificationStatus.SIGNATURE_INVALID ->
                    return MeshSignatureTrustDecision.SIGNATURE_INVALID
                // The radio, role and gateway checks apply only when the caller supplies them. A
                // credential exactly at validUntilMs already counts as expired.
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
    // Checks run in order and stop at the first failure. The checks on path.first() and on path
    // length rely on the isEmpty test coming earlier.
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
        // An all-call carries neither a talkgroup nor a radio destination.
        CommunicationCallType.ALL_CALL -> if (
            origin.destinationTalkgroupId != null ||
            origin.destinationRadioId != null
        ) return MeshEnvelopeValidationCode.ADDRESS_INVALID
    }

    // Live voice gets its own, separate lifetime ceiling.
    val maximumLifetimeMs = if (origin.messageKind == MeshMessageKind.LIVE_VOICE) {
        policy.maximumLiveVoiceLifetimeMs
    } else {
        policy.maximumMessageLifetimeMs
    }
    // An envelope is stale from expiresAtMs on. Its subtraction cannot overflow, because both
    // values were shown non-negative with expiresAtMs > timestampMs.
    if (nowMs < 0L ||
        origin.timestampMs > maximumFutureTimestamp(nowMs, policy.maximumFutureSkewMs) ||
        nowMs >= origin.expiresAtMs ||
        origin.expiresAtMs - origin.timestampMs > maximumLifetimeMs
    ) return MeshEnvelopeValidationCode.NOT_CURRENT

    // Each hop must quote the digest of everything before it: hop 0 quotes the anchor digest of
    // origin and routeEpoch, and hop N quotes the digest of hop N-1. Reordering, dropping or
    // altering any hop breaks every later link.
    var expectedPreviousDigest = SecureMeshEnvelopeCodec.transitAnchorDigest(origin, envelope.routeEpoch)
    envelope.transitHops.forEachIndexed { index, hop ->
        val expectedPrefix = envelope.path.subList(0, index + 1)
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
    // Cannot fail on empty: the structure check above requires a non-empty path and as many hops
    // as path entries.
    val latestHop = envelope.transitHops.last()
    // The outer remainingHopLimit and path are not signed by themselves. They count only if they
    // equal what the last attested hop recorded.
    if (latestHop.remainingHopLimit != envelope.remainingHopLimit ||
        latestHop.path != envelope.path ||
        latestHop.nodeId != envelope.path.last()
    ) return MeshEnvelopeValidationCode.TRANSIT_CHAIN_INVALID
    return null
}

internal fun decodeCanonicalSignature(value: String): ByteArray? {
    // Padding is rejected, so only the unpadded form is accepted. Decoder errors on bad characters
    // are caught below and give null.
    if (value.isBlank() || value.length > MAX_SIGNATURE_TEXT_LENGTH || '=' in value) return null
    return runCatching {
        // The `return null` inside this block leaves the whole function, since runCatching is
        // inline.
        Base64.getUrlDecoder().decode(value).also { decoded ->
            if (decoded.size !in MIN_SIGNATURE_BYTES..MAX_SIGNATURE_BYTES) return null
            // Reject a different character encoding of the same raw bytes.
            if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value) return null
        }
    }.getOrNull()
}

internal fun validSignatureTextBounds(value: String): Boolean =
    value.length in MIN_SIGNATURE_TEXT_LENGTH..MAX_SIGNATURE_TEXT_LENGTH &&
        value.all { it.isLetterOrDigit() || it == '-' || it == '_' }

internal fun validNodeId(value: String): Boolean =
    value.length in 8..128 && IDENTIFIER_REGEX.matches(value)

internal fun validNetworkId(value: String): Boolean =
    value.length in 8..128 && IDENTIFIER_REGEX.matches(value)

internal fun validOpaqueId(value: String): Boolean =
    value.length in 16..128 && IDENTIFIER_REGEX.matches(value)

internal fun validFingerprint(value: String): Boolean = FINGERPRINT_REGEX.matches(value)

internal fun validRadioAddress(value: Int): Boolean = value in RADIO_ID_RANGE

// Saturates at Long.MAX_VALUE instead of overflowing.
internal fun maximumFutureTimestamp(nowMs: Long, allowedSkewMs: Long): Long =
    if (nowMs > Long.MAX_VALUE - allowedSkewMs) Long.MAX_VALUE else nowMs + allowedSkewMs

private const val MAX_HOP_LIMIT = 32
private const val MIN_SIGNATURE_BYTES = 32
private const val MAX_SIGNATURE_BYTES = 512
/**
 * 43 unpadded base64url characters encode 32 bytes (43 × 6 = 258 bits), matching
 * MIN_SIGNATURE_BYTES.
 */
private const val MIN_SIGNATURE_TEXT_LENGTH = 43
/**
 * 512 bytes need 683 characters, so this text limit is looser. The decoded size check enforces the
 * byte limit.
 */
private const val MAX_SIGNATURE_TEXT_LENGTH = 1024
private const val EMPTY_SIGNATURE = ""

private val RADIO_ID_RANGE = 1..16776415
private val IDENTIFIER_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]*$")
private val SHA256_REGEX = Regex("^[a-f0-9]{64}$")
private val FINGERPRINT_REGEX = Regex("^[a-f0-9]{64}$")
