/*
 * Builds, serializes, parses and checks signed discovery beacons that advertise a mesh node's
 * network, node, radio, role and credential fingerprint. create signs the canonical unsigned bytes
 * with the device identity, and encode appends a one-byte signature length and the DER signature.
 * decodeAndValidate parses bytes, rejects any form that does not re-encode identically, and checks
 * fields and the expiry window, but it does not verify the signature. bindToHello does that
 * against the HELLO's public key, so callers need both calls, decode first, before trusting a
 * beacon.
 */
package com.selsatia.dmr.engine.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.Signature

/** Canonical signed discovery beacon codec; a decoded beacon is bound to a mesh-session HELLO. */
object SignedMeshDiscoveryBeaconCodec {
    private const val DISCOVERY_BEACON_MAGIC: Int = 0x4C4D4232 // "LMB2".
    private const val DISCOVERY_BEACON_VERSION: Int = 2
    private const val DISCOVERY_BEACON_MIN_BYTES: Int = 77
    private const val DISCOVERY_BEACON_MAX_BYTES: Int = 253
    private const val DISCOVERY_BEACON_LIFETIME_MS: Long = 24 * 60 * 60 * 1000L
    private const val DISCOVERY_BEACON_CLOCK_SKEW_MS: Long = 30_000L
    /**
     * Any failed require, signing failure or overflow from addExact becomes a failed Result
     * through runCatching rather than a thrown exception.
     */
    suspend fun create(identity: ProductionMeshDeviceIdentity, nowMs: Long): Result<SignedMeshDiscoveryBeacon> = runCatching {
        val identityExpiry = minOf(identity.expiresAt.toEpochMilli(), identity.revocationValidUntilMs); require(nowMs >= 0 && validNetworkId(identity.networkId) &&
            identity.networkId.length <= 64 && validNodeId(identity.nodeId) && identity.nodeId.length <= 64 && validRadioAddress(identity.radioId) &&
            validFingerprint(identity.credentialFingerprint) && identityExpiry > nowMs && sha256Hex(identity.publicKeySpkiDer) == identity.credentialFingerprint) { "MESH_DISCOVERY_BEACON_BINDING_INVALID" }
        // Expiry is the earlier of now plus 24 hours and the identity's own limit. For example, an
        // identity expiring one hour from now yields a beacon expiring one hour from now.
        val unsigned = SignedMeshDiscoveryBeacon(DISCOVERY_BEACON_VERSION, identity.networkId, identity.nodeId, identity.radioId, identity.nodeRole,
            identity.credentialFingerprint, minOf(Math.addExact(nowMs, DISCOVERY_BEACON_LIFETIME_MS), identityExpiry), EMPTY_BYTES)
        val signature = identity.sign(unsigned.canonicalUnsigned()).getOrThrow(); require(isCanonicalP256Signature(signature)) { "MESH_DISCOVERY_SIGNATURE_INVALID" }
        val signed = SignedMeshDiscoveryBeacon(unsigned.protocolVersion, unsigned.networkId, unsigned.nodeId, unsigned.radioId, unsigned.nodeRole,
            unsigned.credentialFingerprint, unsigned.expiresAtMs, signature)
        signature.fill(0)
        signed
    }
    fun encode(beacon: SignedMeshDiscoveryBeacon): ByteArray {
        // Wire layout is the canonical unsigned bytes, then the signature length as one byte, then
        // the DER signature bytes.
        val unsigned = beacon.canonicalUnsigned(); return unsigned + byteArrayOf(beacon.signatureDer.size.toByte()) + beacon.signatureDer
    }

    fun decodeAndValidate(encoded: ByteArray, expectedNetworkId: String, nowMs: Long): Result<SignedMeshDiscoveryBeacon> = runCatching {
        // The size bounds are checked before any parsing, so oversized input is rejected without
        // being read.
        require(encoded.size in DISCOVERY_BEACON_MIN_BYTES..DISCOVERY_BEACON_MAX_BYTES) { "MESH_DISCOVERY_BEACON_INVALID" }
        val input = DataInputStream(ByteArrayInputStream(encoded))
        require(input.readInt() == DISCOVERY_BEACON_MAGIC) { "MESH_DISCOVERY_BEACON_INVALID" }
        val version = input.readUnsignedByte(); val networkId = input.readCompactUtf8(64); val nodeId = input.readCompactUtf8(64)
        val radioId = input.readInt(); val role = MeshNodeRole.entries.getOrNull(input.readUnsignedByte()) ?: error("MESH_DISCOVERY_BEACON_INVALID")
        val fingerprint = input.readFullyExact(32).toHexLowercase(); val expiresAtMs = input.readLong(); val signatureLength = input.readUnsignedByte()
        val signature = input.readFullyExact(signatureLength); val beacon = SignedMeshDiscoveryBeacon(version, networkId, nodeId, radioId, role, fingerprint, expiresAtMs, signature)
        // Re-encoding the parsed beacon and comparing it byte for byte rejects any input that does
        // not match the canonical layout.
        require(input.available() == 0 && encode(beacon).contentEquals(encoded)) { "MESH_DISCOVERY_BEACON_NONCANONICAL" }
        require(beacon.protocolVersion == DISCOVERY_BEACON_VERSION && beacon.networkId == expectedNetworkId && validNetworkId(beacon.networkId) &&
            beacon.networkId.length <= 64 && validNodeId(beacon.nodeId) && beacon.nodeId.length <= 64 && validRadioAddress(beacon.radioId) &&
            validFingerprint(beacon.credentialFingerprint) && isCanonicalP256Signature(beacon.signatureDer)) { "MESH_DISCOVERY_BEACON_BINDING_INVALID" }
        // The expiry must be in the future and at most the lifetime plus 30 seconds of skew ahead.
        // With nowMs 0, 86_430_000 passes and 86_430_001 fails.
        require(beacon.expiresAtMs > nowMs && beacon.expiresAtMs - nowMs <= DISCOVERY_BEACON_LIFETIME_MS + DISCOVERY_BEACON_CLOCK_SKEW_MS) { "MESH_DISCOVERY_BEACON_BINDING_INVALID" }
        beacon
    }

    /**
     * Returns true only if every identity field matches the HELLO, the HELLO key hashes to the
     * fingerprint, and the ECDSA signature verifies over the canonical unsigned bytes. Any
     * exception during key parsing or verification yields false.
     */
    fun bindToHello(beacon: SignedMeshDiscoveryBeacon, hello: MeshSessionHello): Boolean =
        beacon.networkId == hello.networkId && beacon.nodeId == hello.nodeId && beacon.radioId == hello.radioId && beacon.nodeRole == hello.nodeRole &&
            beacon.credentialFingerprint == hello.credentialFingerprint && sha256Hex(hello.devicePublicKeySpkiDer) == beacon.credentialFingerprint &&
            runCatching { Signature.getInstance("SHA256withECDSA").run { initVerify(parseP256PublicKey(hello.devicePublicKeySpkiDer)); update(beacon.canonicalUnsigned()); verify(beacon.signatureDer) } }.getOrDefault(false)

    /**
     * The field order here must match the read order in decodeAndValidate, or the round-trip
     * comparison there rejects every beacon.
     */
    private fun SignedMeshDiscoveryBeacon.canonicalUnsigned(): ByteArray {
        return canonicalBytes { output ->
        output.int(DISCOVERY_BEACON_MAGIC); output.byte(protocolVersion); output.compactUtf8(networkId); output.compactUtf8(nodeId); output.int(radioId)
        output.byte(nodeRole.ordinal); output.raw(credentialFingerprint.hexToBytes()); output.long(expiresAtMs)
    } }
    /**
     * use closes and flushes the DataOutputStream before the buffer is copied out, so no written
     * bytes are lost.
     */
    private fun canonicalBytes(block: (DataOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().also { raw -> DataOutputStream(raw).use(block) }.toByteArray()
    private fun DataOutputStream.int(value: Int) = writeInt(value)
    private fun DataOutputStream.long(value: Long) = writeLong(value)
    private fun DataOutputStream.byte(value: Int) = writeByte(value)
    /**
     * The array is zeroed after writing, so callers must pass a throwaway array. hexToBytes
     * supplies a fresh one each time.
     */
    private fun DataOutputStream.raw(value: ByteArray) = try { write(value) } finally { value.fill(0) }
    private fun DataOutputStream.compactUtf8(value: String) { val raw = value.toByteArray(StandardCharsets.UTF_8); require(raw.size in 1..64); byte(raw.size); write(raw); raw.fill(0) }
    /**
     * Re-encoding the decoded string and comparing it with the raw bytes rejects malformed UTF-8,
     * which would otherwise decode with replacement characters.
     */
    private fun DataInputStream.readCompactUtf8(maximum: Int): String { val length = readUnsignedByte(); require(length in 1..maximum); val raw = readFullyExact(length); try { return String(raw, StandardCharsets.UTF_8).also { require(it.toByteArray(StandardCharsets.UTF_8).contentEquals(raw)) } } finally { raw.fill(0) } }
    private fun DataInputStream.readFullyExact(size: Int): ByteArray {
        // Bounding size by available() makes truncated input fail with the beacon error instead of
        // an EOFException. For a ByteArrayInputStream, available() is exactly the bytes remaining.
        require(size in 0..available()) { "MESH_DISCOVERY_BEACON_INVALID" }; return ByteArray(size).also { readFully(it) }
    }
    /**
     * Each pair of hex characters becomes one byte, so 64 characters give the 32 fingerprint
     * bytes.
     */
    private fun String.hexToBytes(): ByteArray { require(length == 64 && SHA256_HEX.matches(this)); return ByteArray(32) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() } }
    private fun ByteArray.toHexLowercase(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
