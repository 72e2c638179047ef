/*
 * Opens production offline mesh links and supplies the wire codecs and validity checks used around
 * them. open checks the request against a single fixed direct-mode policy and the identity against
 * its authorization window. It then signs a fresh discovery beacon, creates an audio endpoint and
 * hands all collaborators to a ProductionAndroidMeshLinkSession, returning it with an attestation
 * inside a Result. Each encoder writes its fields with DataOutputStream in a fixed order, and its
 * decoder reads them back in that same order, bounding sizes before trusting any length field. The
 * validity helpers treat a deadline equal to the current time as already passed.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import androidx.annotation.VisibleForTesting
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
 * The clock and dispatcher can be injected and are passed unchanged to every session that open
 * creates.
 */
class ProductionAndroidMeshLinkAdapter(
    private val platformProbe: AndroidMeshPlatformProbe,
    private val awareFactory: RealAndroidMeshBearerFactory,
    private val directFactory: RealAndroidMeshBearerFactory,
    private val handshake: MeshAuthenticatedSessionHandshake,
    private val groupKeyProvider: MeshGroupKeyProvider,
    private val evidenceRegistry: LiveMeshEvidenceRegistry,
    private val audioFactory: MeshLiveAudioEndpointFactory,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val sessionDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AndroidMeshLinkAdapter {
    override val kind: AndroidMeshLinkKind = AndroidMeshLinkKind.WIFI_AWARE_PREFERRED_WIFI_DIRECT_FALLBACK
    override val implementationCapabilities = MeshAdapterImplementationCapabilities(
        supportedFeatures = setOf(MeshFeature.OFFLINE_DIRECT),
        liveEmergencyFrames = true
    )
    override val supportedCallTypes: Set<CommunicationCallType> = setOf(CommunicationCallType.GROUP)

    // Passing the Wi-Fi Aware and Wi-Fi Direct factories in the wrong order makes construction
    // throw IllegalArgumentException.
    init {
        require(awareFactory.kind == AndroidMeshLinkKind.WIFI_AWARE)
        require(directFactory.kind == AndroidMeshLinkKind.WIFI_DIRECT)
    }

    override suspend fun open(
        request: MeshSessionRequest,
        identity: MeshDeviceIdentity
    ): Result<OpenedAndroidMeshLink> = runCatching {
        // Only one policy is accepted: authenticated discovery and end-to-end encryption on, no
        // audio persistence or delayed voice, direct mode, user role and a hop limit of exactly 1.
        // Anything else fails the returned Result, because runCatching captures the thrown
        // exception.
        require(
            request.authenticatedDiscoveryRequired &&
                request.endToEndEncryptionRequired &&
                !request.audioPersistencePermitted &&
                !request.delayedVoicePermitted &&
                request.mode == OfflineMeshMode.DIRECT &&
                request.nodeRole == MeshNodeRole.USER &&
                request.maxHopLimit == 1
        ) { "MESH_PRODUCTION_POLICY_INVALID" }
        // Any other MeshDeviceIdentity implementation fails the open with a handshake exception.
        val productionIdentity = identity as? ProductionMeshDeviceIdentity
            ?: throw MeshSessionHandshakeException("MESH_SESSION_IDENTITY_MATERIAL_REQUIRED")
        // The identity is usable until the earlier of its expiry and its revocation validity. For
        // example, expiry 10_000 with revocation validity 8_000 fails at now 8_000, because 8_000
        // is not greater than 8_000.
        require(
            productionIdentity.nodeRole == request.nodeRole &&
                productionIdentity.allowedTalkgroupIds.isNotEmpty() &&
                minOf(productionIdentity.expiresAt.toEpochMilli(), productionIdentity.revocationValidUntilMs) > nowMs()
        ) { "MESH_PRODUCTION_IDENTITY_AUTHORIZATION_INVALID" }
        // A fresh discovery beacon is signed for each opened session.
        val discoveryBeacon = SignedMeshDiscoveryBeaconCodec.create(productionIdentity, nowMs()).getOrThrow()
        val endpoint = audioFactory.create(request.playbackPermitted)
        val session = ProductionAndroidMeshLinkSession(
            request = request,
            identity = productionIdentity,
            localBeacon = discoveryBeacon,
            platformProbe = platformProbe,
            awareFactory = awareFactory,
            directFactory = directFactory,
            handshake = handshake,
            groupKeyProvider = groupKeyProvider,
            evidenceRegistry = evidenceRegistry,
            audio = endpoint,
            nowMs = nowMs,
            dispatcher = sessionDispatcher
        )
        // Every flag except playbackDisabled is a constant true; playbackDisabled is the inverse
        // of request.playbackPermitted.
        OpenedAndroidMeshLink(
            session = session,
            attestation = MeshSessionAttestation(
                realAndroidLink = true,
                authenticatedDiscoveryEnforced = true,
                endToEndEncryptionEnforced = true,
                audioPersistenceDisabled = true,
                delayedVoiceDisabled = true,
                playbackDisabled = !request.playbackPermitted,
                revocableFloorRequestEnforced = true,
                revocableLiveVoiceStartEnforced = true
            )
        )
    }
}

/**
 * Wraps from Long.MAX_VALUE to 1 instead of overflowing, so a positive epoch stays positive and
 * never hits zero: 41 becomes 42, and Long.MAX_VALUE becomes 1.
 */
@VisibleForTesting
internal fun incrementEpoch(value: Long): Long = if (value == Long.MAX_VALUE) 1L else value + 1L
/**
 * updateAndGet may rerun the function under contention, which is harmless because incrementEpoch
 * has no side effects.
 */
internal fun AtomicLong.advanceMeshEpoch(): Long = updateAndGet { incrementEpoch(it) }
/**
 * Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
 */
@VisibleForTesting
internal fun adapterSha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
/**
 * Whichever deadline comes first wins: expiry 9_000 with revocation validity 7_000 gives 7_000.
 */
@VisibleForTesting
internal val VerifiedMeshPeerCredential.effectiveValidUntilMs: Long
    get() = minOf(expiresAtMs, revocationValidUntilMs)
/**
 * Both deadlines must lie strictly after nowMs, and a blank network id or a non-USER role fails
 * regardless of time.
 */
internal fun VerifiedMeshPeerCredential.isCurrent(nowMs: Long): Boolean =
    networkId.isNotBlank() && nodeRole == MeshNodeRole.USER && expiresAtMs > nowMs && revocationValidUntilMs > nowMs
internal fun LiveMeshVerifiedIdentity.isCurrent(nowMs: Long): Boolean =
    nodeRole == MeshNodeRole.USER && expiresAtMs > nowMs && revocationValidUntilMs > nowMs
/**
 * A missing talkgroup turns the let into null, which fails the == true test, and any radio
 * destination denies access, so only group calls to an allowed talkgroup pass.
 */
@VisibleForTesting
internal fun LiveMeshVerifiedIdentity.isAuthorizedFor(channel: MeshChannel, nowMs: Long): Boolean =
    isCurrent(nowMs) && channel.callType == CommunicationCallType.GROUP &&
        channel.destinationTalkgroupId?.let { allowedTalkgroupIds.contains(it) } == true &&
        channel.destinationRadioId == null


/**
 * At now 1_000 with expiries 5_000, 3_000 and 8_000 the result is 3_000; if any expiry is at or
 * before 1_000, the result is null.
 */
@VisibleForTesting
internal fun boundedMeshRouteExpiryMs(
    nowMs: Long,
    resourceExpiresAtMs: Long,
    identityExpiresAtMs: Long,
    groupKeyExpiresAtMs: Long,
): Long? = minOf(resourceExpiresAtMs, identityExpiresAtMs, groupKeyExpiresAtMs).takeIf { it > nowMs }

/**
 * The layout is an 8-byte sequence, a 4-byte nonce length, the nonce, a 4-byte ciphertext length,
 * then the ciphertext; decodeLinkFrame expects exactly this order.
 */
internal fun encodeLinkFrame(frame: EncryptedMeshLinkFrame): ByteArray =
    ByteArrayOutputStream().let { bytes -> DataOutputStream(bytes).use {
        it.writeLong(frame.sequence)
        it.writeInt(frame.nonce.size)
        it.write(frame.nonce)
        it.writeInt(frame.ciphertextAndTag.size)
        it.write(frame.ciphertextAndTag)
    }; bytes.toByteArray() }

internal fun decodeLinkFrame(encoded: ByteArray): Result<EncryptedMeshLinkFrame> = runCatching {
    // The lower bound of 45 is the smallest legal frame: 8 + 4 + a 12-byte nonce + 4 + a 17-byte
    // ciphertext.
    require(encoded.size in 45..102_400)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        val sequence = input.readLong()
        val nonceLength = input.readInt()
        // Each length is checked against the remaining bytes before an array is allocated, so a
        // corrupt length cannot cause a large allocation or a short read.
        require(nonceLength == 12 && nonceLength <= input.available())
        val nonce = ByteArray(nonceLength).also(input::readFully)
        val ciphertextLength = input.readInt()
        // The ciphertext must consume every remaining byte, so trailing data fails the decode.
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
        // writeUTF puts a 2-byte length before the key id, which is why decodeGroupPayload reads
        // it back with readUTF.
        it.writeUTF(payload.keyId)
        it.writeLong(payload.sequence)
        it.writeInt(payload.nonce.size)
        it.write(payload.nonce)
        it.writeInt(payload.ciphertextAndTag.size)
        it.write(payload.ciphertextAndTag)
    }; bytes.toByteArray() }

internal fun decodeGroupPayload(encoded: ByteArray): Result<EncryptedMeshGroupPayload> = runCatching {
    // The checks mirror decodeLinkFrame, but the ciphertext is capped at 8_208 bytes instead of
    // 98_304.
    require(encoded.size in 40..16_384)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        val keyId = input.readUTF()
        // A key id rejected by validOpaqueId fails the Result before the rest of the payload is
        // read.
        require(validOpaqueId(keyId))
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

/**
 * Each optional destination is written as a presence boolean, followed by the int only when it is
 * present. decodeFloorGrant reads these fields in the same order, so any change here must be made
 * there too.
 */
internal fun encodeFloorGrant(grant: MeshFloorGrantEnvelope): ByteArray =
    ByteArrayOutputStream().let { bytes ->
        DataOutputStream(bytes).use {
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

/**
 * Malformed input of any kind, including a wrong version or an unknown call-type name, yields null
 * instead of an exception.
 */
internal fun decodeFloorGrant(encoded: ByteArray): MeshFloorGrantEnvelope? = runCatching {
    require(encoded.size in 96..4_096)
    DataInputStream(ByteArrayInputStream(encoded)).let { input ->
        require(input.readInt() == FLOOR_GRANT_WIRE_VERSION)
        val callId = input.readUTF()
        val channelId = input.readUTF()
        val sourceNodeId = input.readUTF()
        val sourceRadioId = input.readInt()
        val callType = CommunicationCallType.valueOf(input.readUTF())
        val destinationTalkgroupId = if (input.readBoolean()) input.readInt() else null
        val destinationRadioId = if (input.readBoolean()) input.readInt() else null
        val controllerNodeId = input.readUTF()
        val controllerCredentialFingerprint = input.readUTF()
        val electionTerm = input.readLong()
        val leaseExpiresAtMs = input.readLong()
        // Beyond format, the grant must be a GROUP call with a valid talkgroup and no radio
        // destination, an election term of at least 1, and no trailing bytes.
        require(input.available() == 0 && validOpaqueId(callId) && channelId.length in 1..256 &&
            validNodeId(sourceNodeId) && validRadioAddress(sourceRadioId) &&
            validNodeId(controllerNodeId) && validFingerprint(controllerCredentialFingerprint) &&
            electionTerm >= 1L && leaseExpiresAtMs >= 0L &&
            callType == CommunicationCallType.GROUP &&
            destinationTalkgroupId?.let(::validRadioAddress) == true &&
            destinationRadioId == null)
        // The radio destination is passed as a literal null, which the check above already
        // requires.
        MeshFloorGrantEnvelope(
            callId, channelId, sourceNodeId, sourceRadioId, callType, destinationTalkgroupId,
            null, controllerNodeId, controllerCredentialFingerprint, electionTerm,
            Instant.ofEpochMilli(leaseExpiresAtMs), "pending",
        )
    }
}.getOrNull()

/**
 * newOpaqueId("x") returns "x-" followed by a 36-character random UUID.
 */
internal fun newOpaqueId(prefix: String): String = "$prefix-${UUID.randomUUID()}"

// Runs both steps even under cancellation; failures of a step or of the failure callback never stop the next step.
@VisibleForTesting
internal suspend fun runMeshPostCommitBestEffort(
    announceIdentity: suspend () -> Unit,
    refreshRoute: suspend () -> Unit,
    onFailure: (Throwable) -> Unit,
): Unit = withContext(NonCancellable) {
    // The identity announcement always runs before the route refresh, and onFailure receives each
    // step's error separately.
    listOf(announceIdentity, refreshRoute).forEach { step ->
        runCatching { step() }.onFailure { error -> runCatching { onFailure(error) } }
    }
}

@VisibleForTesting
internal fun requireAuthenticatedMeshWrite(successfulWrites: Int) {
    if (successfulWrites <= 0) throw IllegalStateException("MESH_ZERO_AUTHENTICATED_LINK_WRITES")
}

/**
 * Only faults scoped to the whole session yield their code; every other scope returns null.
 */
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
    // Unlike the announcement, errors from the route refresh propagate to the caller.
    refreshRoute()
}

/**
 * All durations below are in milliseconds.
 */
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
 * One more than the active-peer cap, which makes 65 entries.
 */
private const val MAX_CACHED_IDENTITIES = MAX_ACTIVE_PEERS + 1
private const val MAX_OBSERVED_FLOOR_GRANTS = 256

internal val EMPTY_ADAPTER_BYTES = ByteArray(0)
internal val LINK_CONFIRMATION_BYTES = "LINKD-MESH-LINK-CONFIRM-V1".toByteArray(Charsets.US_ASCII)

private const val EMERGENCY_CLOCK_SKEW_MS = 30_000L

private const val DIRECT_CONTROLLER_TERM = 1L

private const val MAX_EMERGENCY_EVENT_AGE_MS = 5L * 60L * 1_000L
