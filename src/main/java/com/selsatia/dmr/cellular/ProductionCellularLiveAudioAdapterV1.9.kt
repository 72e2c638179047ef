package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularAudioEvent
import com.selsatia.dmr.engine.cellular.CellularExecutionContextV1
import com.selsatia.dmr.engine.cellular.CellularFloorSession
import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import com.selsatia.dmr.engine.cellular.VerifiedCellularIdentity
import com.selsatia.dmr.engine.cellular.requireCurrent
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductionCellularLiveAudioAdapterV1(
    private val runtime: OwnerCellularRuntimeConfiguration.Configured,
    private val audioEndpoint: CellularLivePcmEndpointV1,
    private val execution: CellularExecutionContextV1,
    private val clock: Clock = Clock.systemUTC()
) : CellularLiveAudioTransportAdapter {
    /**
     * With replay of 1, a late collector still sees the latest event, such as a fault. Emits
     * suspend only once 32 events are buffered.
     */
    private val eventFlow = MutableSharedFlow<CellularAudioEvent>(replay = 1, extraBufferCapacity = 32)
    @Volatile
    private var connected: Connected? = null
    private var bindingJob: Job? = null
    private var inboundJob: Job? = null
    @Volatile
    private var transmit: Transmit? = null
    private var receive: Receive? = null
    private val receiveMutex = Mutex()

    private suspend fun stopReceiveForTransmit() { receiveMutex.withLock { stopReceiveLocked() } }

    /**
     * Caller must hold receiveMutex. Receive is cleared first, so a second call returns early and
     * the endpoint is stopped only once per receive.
     */
    private suspend fun stopReceiveLocked() { val current = receive ?: return; receive = null; current.expiryJob?.cancel(); audioEndpoint.stopReceive(current.acceptedKey.context.callId); current.close() }

    /**
     * The endpoint's transmit is stopped even when no transmit is tracked. Receive teardown takes
     * receiveMutex like other receive changes.
     */
    private suspend fun stopAllMedia(closeEndpoint: Boolean) { val tx = transmit; transmit = null; audioEndpoint.stopTransmit(); tx?.close(); receiveMutex.withLock { stopReceiveLocked() }; if (closeEndpoint) audioEndpoint.close() }

    /**
     * Jobs are cancelled before the connection closes, and every field is reset even when it is
     * already null.
     */
    private fun closeConnectionState() { bindingJob?.cancel(); bindingJob = null; inboundJob?.cancel(); inboundJob = null; connected?.connection?.close(); connected = null }

    private fun validateConnectedIdentity(session: CellularControlSessionV1, binding: CellularAuthorizedRelayBindingV1, identity: VerifiedCellularIdentity, floorSession: CellularFloorSession, now: Instant) {
        // Every check must hold or this throws with the mismatch code. Expiry is strict, so a
        // timestamp equal to any expiresAt is rejected.
        require(
            session.sessionId == floorSession.sessionId &&
                session.authenticationContextId == floorSession.authenticatedSessionEvidenceId &&
                binding.sessionId == session.sessionId &&
                binding.networkId == session.networkId &&
                identity.radioId == session.radioId &&
                identity.certificateId == session.certificateId &&
                identity.publicKeyFingerprintSha256 == session.devicePublicKeySpkiSha256 &&
                identity.allowedTalkgroupIds == session.effectiveTalkgroupIds &&
                identity.privateCallsAllowed == session.privateCallsAllowed &&
                !identity.revoked &&
                now.isBefore(session.expiresAt) &&
                now.isBefore(binding.expiresAt) &&
                now.isBefore(identity.expiresAt)
        ) { "CELLULAR_LIVE_AUDIO_IDENTITY_MISMATCH" }
    }

    private suspend fun emitFault(sessionEpoch: Long, code: String) { eventFlow.emit(CellularAudioEvent.Fault(sessionEpoch, code)) }

    private fun requireExecutionCurrent() { requireCurrent(execution, runtime.backend, clock.instant()) }

    private companion object {
        val PROFILE = NarrowbandOpusProfile(Nb20msFixedFeaturesV1FrameCodec.TOC_CONFIG3_CBR_40MS, 40_000, 2048)
    }
}
