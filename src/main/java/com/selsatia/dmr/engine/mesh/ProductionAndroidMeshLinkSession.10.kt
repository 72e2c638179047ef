package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.EmergencyEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionAndroidMeshLinkSession internal constructor(
    private val identity: ProductionMeshDeviceIdentity,
    private val audio: MeshLiveAudioEndpoint,
    private val nowMs: () -> Long
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val mutex = Mutex()
    private val emergencySendMutex = Mutex()

    @Volatile
    private var activeRoute: MeshRouteAdvertisement? = null
    @Volatile
    private var selectedChannel: MeshChannel? = null
    @Volatile
    private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    @Volatile
    private var routeEpoch = 0L

    private var activeInboundCall: MeshInboundCall? = null
    private var inboundLeaseJob: Job? = null

    override suspend fun stopLiveReceive(callId: String): Result<Unit> = runCatching {
        if (activeInboundCall?.callId == callId) {
            inboundLeaseJob?.cancel()
            inboundLeaseJob = null
            audio.stopReceive(callId).getOrThrow()
            // stopReceive suspends, so another call may have taken over meanwhile; only clear the
            // slot if it still holds this call.
            if (activeInboundCall?.callId == callId) {
                activeInboundCall = null
            }
        }
    }

    override suspend fun sendEmergency(
        event: EmergencyEvent,
        routeId: String
    ): Result<Unit> = emergencySendMutex.withLock { runCatching {
        checkIdentityCurrent()
        val now = nowMs()
        // Channel, route, cipher and epoch are read together under the lock so they form one
        // consistent snapshot, all judged against the same `now`.
        val context = mutex.withLock {
            val channel = selectedChannel
                ?: throw IllegalStateException("MESH_EMERGENCY_CHANNEL_MISSING")
            // The route must match the requested id and the selected channel, and must still be
            // unexpired at `now`.
            val route = activeRoute?.takeIf {
                it.routeId == routeId &&
                    it.channelId == channel.id &&
                    it.expiresAt.toEpochMilli() > now
            } ?: throw IllegalStateException("MESH_EMERGENCY_ROUTE_INVALID")
            val cipher = groupCipher?.takeIf {
                groupCipherIsCurrent(it, channel, now)
            } ?: throw IllegalStateException("MESH_EMERGENCY_E2E_KEY_MISSING")
            EmergencySendContext(
                channel = channel,
                route = route,
                cipher = cipher,
                routeEpoch = routeEpoch
            )
        }
        check(emergencyMatchesChannel(event, context.channel, now)) {
            "MESH_EMERGENCY_EVENT_INVALID"
        }
        val plaintext = MeshEmergencyWireCodec.encode(event).getOrThrow()
        val messageId = newOpaqueId("emergency")
        try {
            val encrypted = context.cipher.encrypt(
                messageId = messageId,
                senderNodeId = identity.nodeId,
                senderRadioId = identity.radioId,
                plaintext = plaintext,
                nowMs = now
            ).getOrThrow()
            val payload = encodeGroupPayload(encrypted)
            try {
                sendNewFrame(
                    type = LiveMeshWireType.EMERGENCY,
                    messageId = messageId,
                    channel = context.channel,
                    payload = payload,
                    timeoutMs = 15_000L,
                    expiresAtEpochMs = context.route.expiresAt.toEpochMilli(),
                    freshSendContext = { emergencyContextIsCurrent(context, nowMs()) }
                ).getOrThrow()
                // The send can finish after the route, channel or key has changed, so the captured
                // context is checked again with a fresh clock and the send is reported as stale.
                check(emergencyContextIsCurrent(context, nowMs())) {
                    "MESH_EMERGENCY_SEND_STALE"
                }
            } finally {
                // Wipe the encoded frame and encrypted buffers whether or not the send succeeded.
                payload.fill(0)
                encrypted.nonce.fill(0)
                encrypted.ciphertextAndTag.fill(0)
            }
        } finally {
            // The plaintext is wiped even if encryption or encoding throws.
            plaintext.fill(0)
        }
    } }

}
