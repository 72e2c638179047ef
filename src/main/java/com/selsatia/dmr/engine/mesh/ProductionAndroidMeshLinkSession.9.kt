package com.selsatia.dmr.engine.mesh

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionAndroidMeshLinkSession(
    private val identity: ProductionMeshDeviceIdentity,
    private val audio: MeshLiveAudioEndpoint
) : AndroidMeshLinkSession, LiveMeshSigningIdentity {
    private val mutex = Mutex()

    // Held while the transmit path stops audio and sends its closing frame.
    private val transmitSendMutex = Mutex()
    private val observedFloorGrants = ConcurrentHashMap<String, MeshFloorGrantEnvelope>()
    private val controllerLock = Any()
    private var activeTransmission: ActiveMeshTransmission? = null
    private var controllerFloor: ControllerFloor? = null
    @Volatile
    private var selectedChannel: MeshChannel? = null
    private var permitRevocationJob: Job? = null
    private var transmitLeaseJob: Job? = null

    override suspend fun stopLiveVoice(callId: String): Result<Unit> = runCatching {
        // Only a transmission whose grant matches callId is taken. Any other id succeeds without
        // touching audio.
        val transmission = mutex.withLock {
            val active = activeTransmission ?: return@withLock null
            if (active.grant.callId != callId) return@withLock null
            // Clear the active transmission while the session mutex is still held.
            activeTransmission = null
            active
        } ?: return@runCatching
        // Cancel the helper jobs, but never the job running this call.
        coroutineContext[Job].let { current ->
            permitRevocationJob.let { job -> if (job !== current) job?.cancel() }
            transmitLeaseJob.let { job -> if (job !== current) job?.cancel() }
        }
        permitRevocationJob = null
        transmitLeaseJob = null
        transmitSendMutex.withLock {
            // If stopping audio fails, VOICE_END is not sent and the call returns a failure.
            audio.stopTransmit().getOrThrow()
            // Read the volatile channel once so the check and the send use the same value.
            // VOICE_END goes out only while the grant's channel is still selected.
            val selected = selectedChannel
            if (selected != null && selected.id == transmission.grant.channelId) {
                sendNewFrame(
                    type = LiveMeshWireType.VOICE_END,
                    callId = callId,
                    channel = selected,
                    payload = EMPTY_ADAPTER_BYTES,
                    timeoutMillis = 5000L
                ).getOrThrow()
            }
        }
    }

    override suspend fun releaseFloor(callId: String): Result<Unit> = runCatching {
        // An unknown callId succeeds as a no-op.
        val grant = observedFloorGrants[callId] ?: return Result.success(Unit)
        // Only this node and radio's own grant is released. Another device's grant is left in
        // place.
        if (grant.sourceNodeId != identity.nodeId ||
            grant.sourceRadioId != identity.radioId
        ) {
            return Result.success(Unit)
        }
        selectedChannel?.takeIf { it.id == grant.channelId }?.let { channel ->
            sendNewFrame(
                type = LiveMeshWireType.FLOOR_RELEASE,
                callId = callId,
                channel = channel,
                payload = EMPTY_ADAPTER_BYTES,
                timeoutMillis = 15000L
            ).getOrThrow()
        }
        // The two-argument remove keeps any different grant stored for this callId in the
        // meantime. A failed release send throws first, so the grant and controller floor stay.
        observedFloorGrants.remove(callId, grant)
        synchronized(controllerLock) {
            if (controllerFloor?.callId == callId) controllerFloor = null
        }
    }
}
