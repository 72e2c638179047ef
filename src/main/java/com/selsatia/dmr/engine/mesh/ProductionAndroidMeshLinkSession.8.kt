package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionAndroidMeshLinkSession private constructor(
    private val identity: ProductionMeshDeviceIdentity,
    private val audio: MeshLiveAudioEndpoint,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long,
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private var permitRevocationJob: Job? = null
    private var transmitLeaseJob: Job? = null

    private val mutex = Mutex()

    private val transmitSendMutex = Mutex()

    @Volatile private var selectedChannel: MeshChannel? = null
    @Volatile private var groupCipher: MemoryOnlyMeshGroupCipher? = null
    private var activeInboundCall: MeshInboundCall? = null
    private var activeTransmission: ActiveMeshTransmission? = null

    override suspend fun startLiveVoice_0E7RQCE(
        grant: MeshFloorGrantEnvelope,
        permit: PttOperationPermit,
    ): Result<Unit> = runCatching {
        val channel = checkNotNull(selectedChannel) { "MESH_LIVE_VOICE_CHANNEL_MISSING" }
        val cipher = checkNotNull(groupCipher) { "MESH_LIVE_VOICE_E2E_KEY_MISSING" }
        check(localGrantIsAuthorized(grant, channel, permit, nowMs())) {
            "MESH_LIVE_VOICE_GRANT_INVALID"
        }
        val transmission = ActiveMeshTransmission(grant, permit)
        // Claim the single live slot before anything is sent; a second start, or a start during an
        // inbound call, fails here.
        mutex.withLock {
            check(activeTransmission == null && activeInboundCall == null) {
                "MESH_LIVE_VOICE_ALREADY_ACTIVE"
            }
            activeTransmission = transmission
        }
        try {
            val encodedGrant = encodeFloorGrant(grant)
            try {
                // The send lock keeps VOICE_START ahead of every voice packet. The permit is
                // checked again under it because it can be revoked after the check above.
                transmitSendMutex.withLock {
                    check(transmissionIsAuthorized(transmission, channel, nowMs())) {
                        "MESH_LIVE_VOICE_PERMIT_REVOKED"
                    }
                    sendNewFrame_tZkwj4A(
                        LiveMeshWireType.VOICE_START,
                        grant.callId,
                        channel,
                        encodedGrant,
                        5000L,
                    ) { transmissionIsAuthorized(transmission, channel, nowMs()) }.getOrThrow()
                }
            } finally {
                // The encoded grant is wiped whether the send succeeds or fails.
                encodedGrant.fill(0)
            }

            val callId = grant.callId
            // Each captured audio frame is encrypted and sent as a voice packet.
            audio.startTransmit_0E7RQCE(permit) { frame ->
                runCatching {
                    transmitSendMutex.withLock {
                        check(transmissionIsAuthorized(transmission, channel, nowMs())) {
                            "MESH_LIVE_VOICE_PERMIT_REVOKED"
                        }
                        val payload = cipher.encrypt_yxL6bBk(
                            callId = callId,
                            sourceNode = identity.nodeId,
                            sourceRadioId = identity.radioId,
                            payload = frame,
                            sentAtMillis = nowMs(),
                        ).getOrThrow()
                        val encodedPayload = encodeGroupPayload(payload)
                        try {
                            sendNewFrame_tZkwj4A(
                                type = LiveMeshWireType.VOICE_PACKET,
                                callId = callId,
                                channel = channel,
                                encodedPayload = encodedPayload,
                                ttl = 2000L,
                                sequence = payload.sequence,
                            ) { transmissionIsAuthorized(transmission, channel, nowMs()) }.getOrThrow()
                        } finally {
                            // Wipe the per-frame buffers even when the send throws.
                            encodedPayload.fill(0)
                            payload.nonce.fill(0)
                            payload.ciphertextAndTag.fill(0)
                        }
                    }
                }.onFailure {
                    // A failed frame is not rethrown to the audio endpoint; the call is stopped
                    // asynchronously instead.
                    scope.launch { stopLiveVoice_gIAlu_s(grant.callId) }
                }
            }.getOrThrow()
        } catch (error: Throwable) {
            // Any failure after the slot was claimed stops the call, then rethrows so the Result
            // carries the error.
            stopLiveVoice_gIAlu_s(grant.callId)
            throw error
        }
        // Watchers start only after audio is running; any earlier job is cancelled so only one of
        // each runs.
        permitRevocationJob?.cancel()
        permitRevocationJob = scope.launch {
            watchPermitRevocation(permit, grant)
        }
        transmitLeaseJob?.cancel()
        transmitLeaseJob = scope.launch { keepTransmitLease(grant) }
    }

}
