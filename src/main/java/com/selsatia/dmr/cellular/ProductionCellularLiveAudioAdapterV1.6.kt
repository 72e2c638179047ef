package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularMediaVoiceBridgeV1
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import com.selsatia.dmr.engine.cellular.OwnedCellularPcmFrame
import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean

// Sends captured voice frames, tears down a failed transmit, and routes inbound
// media frames to their handlers.
class ProductionCellularLiveAudioAdapterV1(
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    internal val clock: Clock,
) : CellularLiveAudioTransportAdapter {
    @Volatile
    internal var connected: Connected? = null

    @Volatile
    private var transmit: Transmit? = null

    private val closed = AtomicBoolean(false)

    private companion object {
        val PROFILE = NarrowbandOpusProfile()
    }

    /**
     * Every failure, including a revoked push-to-talk, comes back as a failed Result rather than
     * being thrown to the caller.
     */
    private suspend fun sendCapturedFrame(
        expected: Transmit,
        pcm: OwnedCellularPcmFrame,
    ): Result<Unit> = runCatching {
        requireExecutionCurrent()
        // Identity, not equality, is compared, so a replaced Transmit fails this check even if it
        // looks the same.
        if (
            transmit !== expected ||
            !expected.authorization.permit.active.value ||
            closed.get()
        ) {
            // This function owns pcm, so each early exit closes whatever buffer it currently
            // holds.
            pcm.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        val liveContext = leaseContexts.exactTransmitContext(
            authorization = expected.authorization,
            binding = stateStore.activeBinding.value,
            instant = clock.instant(),
        )
        if (
            liveContext != expected.exactContext ||
            connected?.connection !== expected.connection
        ) {
            pcm.close()
            throw IllegalStateException("CELLULAR_TRANSMIT_CONTEXT_NOT_CURRENT")
        }

        val encoded = expected.codec.encode(PROFILE, pcm).getOrThrow()
        // From here the encoded buffer is owned locally until encryptAndClose takes it.
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            encoded.close()
            throw failure
        }
        val encrypted = expected.cipher.encryptAndClose(encoded, clock.millis()).getOrThrow()
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            encrypted.close()
            throw failure
        }
        val voice = CellularMediaVoiceBridgeV1.toWireAndClose(
            context = expected.mediaContext,
            packet = encrypted,
            2,
        ).getOrThrow()
        // encode and encrypt may suspend, so revocation is checked again before sending.
        if (
            transmit !== expected ||
            !expected.authorization.permit.active.value
        ) {
            voice.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        // The lease may have moved on while the frame was being encoded and encrypted.
        val postEncodeContext = leaseContexts.exactTransmitContext(
            authorization = expected.authorization,
            binding = stateStore.activeBinding.value,
            instant = clock.instant(),
        )
        if (postEncodeContext != expected.exactContext) {
            voice.close()
            throw IllegalStateException("CELLULAR_AUDIO_PTT_REVOKED")
        }
        try {
            requireExecutionCurrent()
        } catch (failure: Throwable) {
            voice.close()
            throw failure
        }
        expected.connection.sendVoiceAndClose(CellularMediaFrameV1.Voice(voice)).getOrThrow()
        requireExecutionCurrent()
    }

    private suspend fun failTransmit(expected: Transmit, code: String) {
        // The identity check means only the first failure for a transmit closes it and emits a
        // fault.
        if (transmit !== expected) return
        transmit = null
        expected.close()
        emitFault(expected.exactContext.sessionEpoch, code)
    }

    private suspend fun failTransmitOnExecutionFailure(expected: Connected, failure: Throwable) {
        if (connected !== expected) return
        // The epoch is read before teardown so the fault names the failing session.
        val sessionEpoch = expected.floorSession.sessionEpoch
        emitFault(sessionEpoch, mediaCode(failure))
        stopAllMedia(closeEndpoint = false)
        closeConnectionState()
    }

    internal suspend fun handleInbound(expected: Connected, frame: CellularMediaFrameV1) {
        // An execution failure tears down the whole connection, not just this frame.
        val executionFailure = runCatching { requireExecutionCurrent() }.exceptionOrNull()
        if (executionFailure != null) {
            frame.close()
            failTransmitOnExecutionFailure(expected, executionFailure)
            return
        }
        // A stale connection or a closed adapter drops the frame, but still closes it.
        if (connected !== expected || closed.get()) {
            frame.close()
            return
        }
        // Frame types with no handler are dropped, but still closed.
        when (frame) {
            is CellularMediaFrameV1.Voice -> receiveVoice(expected, frame)
            is CellularMediaFrameV1.KeyEnvelope -> receiveKey(expected, frame)
            else -> frame.close()
        }
    }
}
