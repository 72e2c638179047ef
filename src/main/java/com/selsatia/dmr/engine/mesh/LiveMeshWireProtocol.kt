/*
 * Checks mesh wire frames for shape, freshness, addressing and DER signature form, and verifies
 * ECDSA signatures. LiveMeshWireValidator calls validateStructure before any identity lookup, then
 * verifyWireSignature with each signer's public key. The hashing helper produces the lowercase hex
 * form that WIRE_SHA256 accepts. The authorizes extension decides whether an identity may
 * originate a given call type.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Accepts exactly 64 lowercase hex characters, the form sha256HexWire produces.
 */
private val WIRE_SHA256 = Regex("^[a-f0-9]{64}\$")

/**
 * A group call passes only when its destination talkgroup is non-null and listed in
 * allowedTalkgroupIds; a private call needs privateCallsAllowed; an all-call passes only for
 * identity announcements.
 */
internal fun LiveMeshVerifiedIdentity.authorizes(origin: LiveMeshWireOrigin): Boolean = when (origin.callType) {
    CommunicationCallType.GROUP -> origin.destinationTalkgroupId?.let(allowedTalkgroupIds::contains) == true
    CommunicationCallType.PRIVATE -> privateCallsAllowed
    CommunicationCallType.ALL_CALL -> origin.type == LiveMeshWireType.IDENTITY_ANNOUNCE
}

/**
 * Uses no keys or lookups, and returns the first failing reject code, or null when the frame
 * passes.
 */
internal fun validateStructure(
    frame: LiveMeshWireFrame,
    immediatePeerNodeId: String,
    nowMs: Long,
): LiveMeshWireRejectCode? {
    val origin = frame.origin
    val path = frame.path
    val hops = frame.hops
    // Voice packets are short-lived, voice start/end somewhat longer, everything else longest.
    val maxLifetimeMs = when (origin.type) {
        LiveMeshWireType.VOICE_PACKET -> 2000
        LiveMeshWireType.VOICE_START,
        LiveMeshWireType.VOICE_END,
        -> 5000
        else -> 15000
    }
    // For example, initialHopLimit 4 with a three-node path needs three hops and remainingHopLimit
    // 2. The path must start at the source node, end at the peer that delivered the frame, and
    // repeat no node.
    val valid = origin.protocolVersion == 1 &&
        validNetworkId(origin.networkId) &&
        validOpaqueId(origin.messageId) &&
        validOpaqueId(origin.callId) &&
        validNodeId(origin.sourceNodeId) &&
        validRadioAddress(origin.sourceRadioId) &&
        origin.channelId.length in 1..256 &&
        origin.sequence >= 0 &&
        origin.timestampMs >= 0 &&
        origin.expiresAtMs > origin.timestampMs &&
        origin.expiresAtMs - origin.timestampMs <= maxLifetimeMs &&
        origin.initialHopLimit in 1..32 &&
        origin.routeEpoch >= 1L &&
        origin.payloadSha256.matches(WIRE_SHA256) &&
        validFingerprint(origin.credentialFingerprint) &&
        frame.payload.size <= MAX_WIRE_PAYLOAD_BYTES &&
        hops.size in 1..(origin.initialHopLimit + 1) &&
        path.size == hops.size &&
        path.firstOrNull() == origin.sourceNodeId &&
        path.lastOrNull() == immediatePeerNodeId &&
        path.distinct().size == path.size &&
        path.all { validNodeId(it) } &&
        frame.remainingHopLimit == origin.initialHopLimit - (path.size - 1) &&
        frame.remainingHopLimit in 0..origin.initialHopLimit &&
        isWireAddressValid(origin)
    if (!valid) return LiveMeshWireRejectCode.STRUCTURE_INVALID
    // The origin timestamp may lead nowMs by at most 5000 ms, so a frame stamped 12000 is current
    // at 7000 but not at 6999.
    if (!(nowMs in 0..<origin.expiresAtMs && origin.timestampMs <= nowMs + 5000)) {
        return LiveMeshWireRejectCode.NOT_CURRENT
    }
    // Hop i must carry the first i+1 path entries, be named for the last of them, and hold
    // initialHopLimit minus i. Digests and signatures are only format-checked here.
    val chainValid = hops.indices.all { index ->
        val hop = hops[index]
        hop.path == path.take(index + 1) &&
            hop.nodeId == hop.path.last() &&
            hop.remainingHopLimit == origin.initialHopLimit - index &&
            validFingerprint(hop.credentialFingerprint) &&
            hop.previousDigestSha256.matches(WIRE_SHA256) &&
            isCanonicalWireSignature(hop.signatureDer)
    }
    if (!chainValid) return LiveMeshWireRejectCode.TRANSIT_CHAIN_INVALID
    if (!isCanonicalWireSignature(frame.originSignatureDer)) return LiveMeshWireRejectCode.SIGNATURE_INVALID
    return null
}

/**
 * Group and private calls set exactly their own destination field; an all-call sets neither.
 */
private fun isWireAddressValid(origin: LiveMeshWireOrigin): Boolean = when (origin.callType) {
    CommunicationCallType.GROUP -> origin.destinationTalkgroupId != null &&
        validRadioAddress(origin.destinationTalkgroupId) &&
        origin.destinationRadioId == null
    CommunicationCallType.PRIVATE -> origin.destinationRadioId != null &&
        validRadioAddress(origin.destinationRadioId) &&
        origin.destinationTalkgroupId == null
    CommunicationCallType.ALL_CALL -> origin.destinationTalkgroupId == null && origin.destinationRadioId == null
}

/**
 * Any exception from the failed require, key parsing or verification yields false instead of
 * propagating.
 */
internal fun verifyWireSignature(
    spki: ByteArray,
    message: ByteArray,
    signature: ByteArray,
): Boolean = runCatching {
    require(isCanonicalWireSignature(signature))
    val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(publicKey)
        update(message)
        verify(signature)
    }
}.getOrDefault(false)

/**
 * Throws IllegalArgumentException with a fixed message when the DER shape check fails.
 */
internal fun requireWireSignature(signature: ByteArray) {
    require(isCanonicalWireSignature(signature)) { "MESH_WIRE_SIGNATURE_INVALID" }
}

// DER SEQUENCE tag with a single-byte length covering the rest of the signature.
private fun isCanonicalWireSignature(signature: ByteArray): Boolean =
    signature.size in 8..72 &&
        signature[0] == 0x30.toByte() &&
        (0xff and signature[1].toInt()) == signature.size - 2

/**
 * Builds a hop equal to the given one except that signatureDer takes the supplied bytes.
 */
internal fun copyWireHop(hop: LiveMeshTransitHop, signature: ByteArray): LiveMeshTransitHop =
    LiveMeshTransitHop(
        nodeId = hop.nodeId,
        credentialFingerprint = hop.credentialFingerprint,
        remainingHopLimit = hop.remainingHopLimit,
        path = hop.path,
        previousDigestSha256 = hop.previousDigestSha256,
        signatureDer = signature,
    )

internal fun sha256HexWire(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

internal val EMPTY_WIRE_BYTES = ByteArray(0)

/**
 * This limit of 73728 bytes on frame.payload is enforced in validateStructure.
 */
private const val MAX_WIRE_PAYLOAD_BYTES = 72 * 1024
private const val MAX_WIRE_FRAME_BYTES = 96 * 1024
private const val MAX_WIRE_ORIGIN_BYTES = 2 * 1024
private const val MAX_WIRE_HOP_BYTES = 12 * 1024
