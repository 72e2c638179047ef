package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.CommunicationCallType
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

internal class ProductionAndroidMeshLinkSession(
    private val request: MeshSessionRequest,
    private val identity: ProductionMeshDeviceIdentity,
    internal val handshake: MeshAuthenticatedSessionHandshake,
    internal val nowMs: () -> Long,
    private val scope: CoroutineScope
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    @Volatile private var selectedChannel: MeshChannel? = null
    @Volatile private var routeEpoch: Long = 0L
    private val messageSequence = AtomicLong()

    suspend fun announceIdentity() {
        val hello = handshake.createHello(identity, requestedAtAndroidElapsedRealtimeMs = nowMs()).getOrThrow()
        val encodedHello = MeshSessionHelloCodec.encode(hello.hello)
        try {
            sendNewFrame(
                type = LiveMeshWireType.IDENTITY_ANNOUNCE,
                callId = newOpaqueId("identity"),
                channel = selectedChannel ?: MeshChannel("mesh-identity-control", CommunicationCallType.ALL_CALL),
                payload = encodedHello,
                lifetimeMs = 15_000L
            ).getOrThrow()
        } finally {
            // The encoded hello is transient; clear it once the frame has been sent.
            java.util.Arrays.fill(encodedHello, 0)
            hello.close()
        }
    }

    private suspend fun sendNewFrame(
        type: LiveMeshWireType,
        callId: String,
        channel: MeshChannel,
        payload: ByteArray,
        lifetimeMs: Long,
        sequenceOverride: Long? = null,
        authorizationValidUntilMs: Long = Long.MAX_VALUE,
        authorizationCheck: (() -> Boolean)? = null
    ): Result<Unit> = runCatching {
        checkIdentityCurrent()
        check(authorizationCheck == null || authorizationCheck()) { "MESH_FRAME_AUTHORIZATION_REVOKED" }
        val now = nowMs()
        // Identity announcements carry no group cipher and skip the selected-channel check, so
        // they can be sent before a key or channel is set.
        val activeCipher = if (type == LiveMeshWireType.IDENTITY_ANNOUNCE) {
            null
        } else {
            check(selectedChannel == channel) {
                "MESH_FRAME_CHANNEL_STALE"
            }
            val cipher = groupCipher ?: error("MESH_GROUP_KEY_EXPIRED")
            check(groupCipherIsCurrent(cipher, channel, now)) { "MESH_GROUP_KEY_EXPIRED" }
            cipher
        }
        // If now plus lifetimeMs would overflow, the requested expiry becomes Long.MAX_VALUE, so
        // the other limits in the minimum below decide it.
        val requestedExpiry = runCatching { java.lang.Math.addExact(now, lifetimeMs) }.getOrDefault(Long.MAX_VALUE)
        // The frame expires at the earliest limit. For example, with now 1000 and lifetime 15000
        // the request is 16000, but a cipher scope ending at 9000 makes the frame expire at 9000.
        val frameExpiry = minOf(
            requestedExpiry,
            localIdentityEffectiveValidUntilMs(),
            activeCipher?.scope?.expiresAtMs ?: Long.MAX_VALUE,
            authorizationValidUntilMs
        )
        // An expiry that is already reached, such as an expired key or authorization, rejects the
        // frame before it is built.
        check(frameExpiry > now) { "MESH_FRAME_AUTHORIZATION_EXPIRED" }
        val sendContext = FrameSendContext(
            frameType = type,
            channel = channel,
            cipher = activeCipher,
            routeEpoch = routeEpoch,
            expiresAtMs = frameExpiry
        )
        // This captures the channel, cipher, route epoch and expiry from this moment and is passed
        // to broadcastWire, so later checks test against the same snapshot.
        val stillAuthorized: () -> Boolean = {
            frameSendContextIsCurrent(sendContext, nowMs()) && (authorizationCheck?.invoke() ?: true)
        }
        check(stillAuthorized()) { "MESH_FRAME_AUTHORIZATION_REVOKED" }
        // An override supplies its own sequence without advancing the counter.
        val sequence = sequenceOverride ?: messageSequence.getAndIncrement()
        val frame = LiveMeshWireFrameFactory.originate(
            identity = this,
            origin = LiveMeshWireOrigin(
                protocolMajorVersion = 1,
                networkId = identity.networkId,
                messageId = newOpaqueId("message"),
                callId = callId,
                speakerNodeId = identity.nodeId,
                speakerRadioId = identity.radioId,
                callType = channel.callType,
                talkgroupId = channel.destinationTalkgroupId,
                radioId = channel.destinationRadioId,
                channelId = channel.id,
                frameType = type,
                messageSequence = sequence,
                createdAtAndroidElapsedRealtimeMs = now,
                freshnessExpiresAtAndroidElapsedRealtimeMs = frameExpiry,
                maxHopLimit = request.maxHopLimit,
                routeEpoch = sendContext.routeEpoch,
                payloadSha256 = adapterSha256(payload),
                senderCredentialFingerprint = identity.credentialFingerprint
            ),
            payload = payload
        ).getOrThrow()
        broadcastWire(frame, authorizationCheck = stillAuthorized)
    }
}
