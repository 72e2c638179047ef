package com.selsatia.dmr.engine.mesh

import androidx.annotation.VisibleForTesting
import com.selsatia.dmr.engine.api.CommunicationCallType

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.security.MessageDigest

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * At Long.MAX_VALUE the epoch wraps to 1, never to 0 or a negative value.
 */
@VisibleForTesting
internal fun incrementEpoch(value: Long): Long = if (value == Long.MAX_VALUE) 1L else value + 1L
/**
 * updateAndGet may call the lambda again when threads contend, so the update must stay free of
 * side effects.
 */
internal fun AtomicLong.advanceMeshEpoch(): Long = updateAndGet { incrementEpoch(it) }
@VisibleForTesting
internal fun adapterSha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
@VisibleForTesting
internal val VerifiedMeshPeerCredential.effectiveValidUntilMs: Long
    get() = minOf(expiresAtMs, revocationValidUntilMs)
private fun VerifiedMeshPeerCredential.isCurrent(nowMs: Long): Boolean =
    networkId.isNotBlank() && nodeRole == MeshNodeRole.USER && expiresAtMs > nowMs && revocationValidUntilMs > nowMs
private fun LiveMeshVerifiedIdentity.isCurrent(nowMs: Long): Boolean =
    nodeRole == MeshNodeRole.USER && expiresAtMs > nowMs && revocationValidUntilMs > nowMs
@VisibleForTesting
internal fun LiveMeshVerifiedIdentity.isAuthorizedFor(channel: MeshChannel, nowMs: Long): Boolean =
    isCurrent(nowMs) && channel.callType == CommunicationCallType.GROUP &&
        channel.destinationTalkgroupId?.let { allowedTalkgroupIds.contains(it) } == true &&
        channel.destinationRadioId == null


@VisibleForTesting
internal fun boundedMeshRouteExpiryMs(
    nowMs: Long,
    resourceExpiresAtMs: Long,
    identityExpiresAtMs: Long,
    groupKeyExpiresAtMs: Long,
): Long? = minOf(resourceExpiresAtMs, identityExpiresAtMs, groupKeyExpiresAtMs).takeIf { it > nowMs }

internal fun encodeLinkFrame(frame: EncryptedMeshLinkFrame): ByteArray =
    ByteArrayOutputStream().let { bytes -> DataOutputStream(bytes).use {
        it.writeLong(frame.sequence)
        it.writeInt(frame.nonce.size)
        it.write(frame.nonce)
        it.writeInt(frame.ciphertextAndTag.size)
        it.write(frame.ciphertextAndTag)
    }; bytes.toByteArray() }

internal fun decodeLinkFrame(encoded: ByteArray): Result<EncryptedMeshLinkFrame> = runCatching {
    // The 45-byte minimum is 8 (sequence) + 4 (nonce length) + 12 (nonce) + 4 (ciphertext length)
    // + 17 (smallest ciphertext). The largest valid frame is 98,332 bytes, inside the 102,400 cap.
    require(encoded.size in 45..102_400)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        val sequence = input.readLong()
        val nonceLength = input.readInt()
        // The nonce must be exactly 12 bytes, and the length is checked against the remaining
        // input before the buffer is allocated.
        require(nonceLength == 12 && nonceLength <= input.available())
        val nonce = ByteArray(nonceLength).also(input::readFully)
        val ciphertextLength = input.readInt()
        // Requiring the ciphertext to use up every remaining byte rejects frames with trailing
        // data.
        require(
            ciphertextLength in 17..98_304 &&
                ciphertextLength == input.available()
        )
        val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
        // Scrub the transient read buffers.
        EncryptedMeshLinkFrame(sequence, nonce, ciphertext).also {
            nonce.fill(0)
            ciphertext.fill(0)
        }
    }
}

internal fun encodeGroupPayload(payload: EncryptedMeshGroupPayload): ByteArray =
    ByteArrayOutputStream().let { bytes -> DataOutputStream(bytes).use {
        it.writeUTF(payload.keyId)
        it.writeLong(payload.sequence)
        it.writeInt(payload.nonce.size)
        it.write(payload.nonce)
        it.writeInt(payload.ciphertextAndTag.size)
        it.write(payload.ciphertextAndTag)
    }; bytes.toByteArray() }

internal fun decodeGroupPayload(encoded: ByteArray): Result<EncryptedMeshGroupPayload> = runCatching {
    require(encoded.size in 40..16_384)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        val keyId = input.readUTF()
        require(keyId.validOpaqueId())
        val sequence = input.readLong()
        val nonceLength = input.readInt()
        require(nonceLength == 12 && nonceLength <= input.available())
        val nonce = ByteArray(nonceLength).also(input::readFully)
        val ciphertextLength = input.readInt()
        require(
            ciphertextLength in 17..8_208 &&
                ciphertextLength == input.available()
        )
        val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
        // Scrub the transient read buffers.
        EncryptedMeshGroupPayload(keyId, sequence, nonce, ciphertext).also {
            nonce.fill(0)
            ciphertext.fill(0)
        }
    }
}

internal fun encodeFloorGrant(grant: MeshFloorGrantEnvelope): ByteArray =
    ByteArrayOutputStream().let { bytes ->
        DataOutputStream(bytes).use {
            // The field order must match decodeFloorGrant exactly, because the decoder reads
            // fields by position with no tags.
            it.writeInt(FLOOR_GRANT_WIRE_VERSION)
            it.writeUTF(grant.callId)
            it.writeUTF(grant.channelId)
            it.writeUTF(grant.sourceNodeId)
            it.writeInt(grant.sourceRadioId)
            it.writeUTF(grant.callType.name)
            it.writeBoolean(grant.destinationTalkgroupId != null)
            grant.destinationTalkgroupId?.let(it::writeInt)
            it.writeBoolean(grant.destinationRadioId != null)
            grant.destinationRadioId?.let(it::writeInt)
            it.writeUTF(grant.controllerNodeId)
            it.writeUTF(grant.controllerCredentialFingerprint)
            it.writeLong(grant.electionTerm)
            it.writeLong(grant.leaseExpiresAt.toEpochMilli())
        }
        bytes.toByteArray()
    }

internal fun decodeFloorGrant(encoded: ByteArray): MeshFloorGrantEnvelope? = runCatching {
    require(encoded.size in 96..4_096)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        require(input.readInt() == FLOOR_GRANT_WIRE_VERSION)
        val callId = input.readUTF()
        val channelId = input.readUTF()
        val sourceNodeId = input.readUTF()
        val sourceRadioId = input.readInt()
        // An unknown call type name makes valueOf throw, which runCatching turns into a null
        // result.
        val callType = CommunicationCallType.valueOf(input.readUTF())
        val destinationTalkgroupId = if (input.readBoolean()) input.readInt() else null
        val destinationRadioId = if (input.readBoolean()) input.readInt() else null
        val controllerNodeId = input.readUTF()
        val controllerCredentialFingerprint = input.readUTF()
        val electionTerm = input.readLong()
        val leaseExpiresAtMs = input.readLong()
        // Trailing bytes are rejected. Only GROUP grants with a valid talkgroup and no radio
        // destination pass, so a null is passed for the radio ID below.
        require(input.available() == 0 && callId.validOpaqueId() && channelId.length in 1..256 &&
            sourceNodeId.validNodeId() && sourceRadioId.validRadioAddress() &&
            controllerNodeId.validNodeId() && controllerCredentialFingerprint.validFingerprint() &&
            electionTerm >= 1L && leaseExpiresAtMs >= 0L &&
            callType == CommunicationCallType.GROUP &&
            destinationTalkgroupId?.validRadioAddress() == true &&
            destinationRadioId == null)
        MeshFloorGrantEnvelope(
            callId, channelId, sourceNodeId, sourceRadioId, callType, destinationTalkgroupId,
            null, controllerNodeId, controllerCredentialFingerprint, electionTerm,
            Instant.ofEpochMilli(leaseExpiresAtMs), "pending",
        )
    }
}.getOrNull()

internal fun newOpaqueId(prefix: String): String = "$prefix-${UUID.randomUUID()}"

// Runs both steps even under cancellation; failures of a step or of the failure callback never stop the next step.
@VisibleForTesting
internal suspend fun runMeshPostCommitBestEffort(
    announceIdentity: suspend () -> Unit,
    refreshRoute: suspend () -> Unit,
    onFailure: (Throwable) -> Unit,
): Unit = withContext(NonCancellable) {
    // Steps run in this order: announce first, then refresh. Each failure is passed to onFailure
    // on its own.
    listOf(announceIdentity, refreshRoute).forEach { step ->
        runCatching { step() }.onFailure { error -> runCatching { onFailure(error) } }
    }
}

@VisibleForTesting
internal fun requireAuthenticatedMeshWrite(successfulWrites: Int) {
    // Throws when zero or a negative count of writes succeeded.
    if (successfulWrites <= 0) throw IllegalStateException("MESH_ZERO_AUTHENTICATED_LINK_WRITES")
}

internal fun terminalMeshBearerFaultCode(event: RealMeshBearerEvent.Fault): String? =
    event.code.takeIf { event.scope == RealMeshBearerFaultScope.TERMINAL_SESSION }

@VisibleForTesting
internal suspend fun runMeshPeriodicIdentityAndRouteRefresh(
    announceIdentity: suspend () -> Unit,
    refreshRoute: suspend () -> Unit,
) {
    // A failed identity announcement must not prevent the route refresh; cancellation still propagates.
    try {
        announceIdentity()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
    }
    // A failure here reaches the caller, unlike a failed announcement.
    refreshRoute()
}

private const val FLOOR_LEASE_MS = 30_000L
private const val LIVE_VOICE_LIFETIME_MS = 2_000L
private const val VOICE_CONTROL_LIFETIME_MS = 5_000L
private const val CONTROL_FRAME_LIFETIME_MS = 15_000L
private const val MAX_ACTIVE_PEERS = 64
private const val MESH_LINK_HANDSHAKE_TIMEOUT_MS = 35_000L
private const val PEER_RETRY_BASE_MS = 500L
private const val PEER_RETRY_MAX_MS = 4_000L
private const val MAX_PEER_RETRY_ATTEMPTS = 3
private const val ROUTE_EXPIRY_MS = 30_000L
private const val ROUTE_REFRESH_MS = 10_000L
private const val MAX_PENDING_FLOOR_REQUESTS = 64
private const val FLOOR_REQUEST_TIMEOUT_MS = 2_500L

// Wire version of the encoded floor grant; decoders reject any other version.
private const val FLOOR_GRANT_WIRE_VERSION = 1
/**
 * One slot more than MAX_ACTIVE_PEERS.
 */
private const val MAX_CACHED_IDENTITIES = MAX_ACTIVE_PEERS + 1
private const val MAX_OBSERVED_FLOOR_GRANTS = 256

internal val EMPTY_ADAPTER_BYTES = ByteArray(0)
internal val LINK_CONFIRMATION_BYTES = "LINKD-MESH-LINK-CONFIRM-V1".toByteArray(Charsets.US_ASCII)

private const val EMERGENCY_CLOCK_SKEW_MS = 30_000L

/**
 * This equals the smallest electionTerm that decodeFloorGrant accepts.
 */
private const val DIRECT_CONTROLLER_TERM = 1L

/**
 * Five minutes, which is 300,000 ms.
 */
private const val MAX_EMERGENCY_EVENT_AGE_MS = 5L * 60L * 1_000L
