package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularLiveAudioTransportAdapter
import com.selsatia.dmr.engine.cellular.CellularMediaFrameV1
import com.selsatia.dmr.engine.cellular.CellularMediaVoiceBridgeV1
import com.selsatia.dmr.engine.cellular.CellularVoiceFrameOpenResult
import com.selsatia.dmr.engine.cellular.NarrowbandOpusProfile
import java.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularLiveAudioAdapterV1 internal constructor(
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val audioEndpoint: CellularLivePcmEndpointV1,
    internal val clock: Clock,
) : CellularLiveAudioTransportAdapter {

    companion object {
        private val PROFILE = NarrowbandOpusProfile.CELLULAR_NARROWBAND_V1
    }

    @Volatile
    internal var connected: Connected? = null
    internal var receive: Receive? = null
    @Volatile
    private var transmit: Transmit? = null
    internal val receiveMutex: Mutex = Mutex()

    // Handles one inbound voice frame under the receive mutex: checks it against the accepted
    // receive state, opens and decodes it, plays ready audio, and reports any fault.
    private suspend fun receiveVoice(link: Connected, frame: CellularMediaFrameV1.Voice) {
        receiveMutex.withLock {
            val receive = this.receive
            // Frames are dropped while transmitting or when they don't match the accepted key.
            if (receive == null ||
                transmit != null ||
                frame.voice.context != receive.acceptedKey.context ||
                frame.voice.keyId != receive.acceptedKey.keyId
            ) {
                frame.close()
                return
            }
            try {
                requireExecutionCurrent()
                val now = clock.instant()
                requireExecutionCurrent()
                val exactContext = leaseContexts.exactReceiveContext(
                    frame.voice.context,
                    receive.senderAuthenticationContextId,
                    stateStore.activeBinding.value,
                    now,
                )
                // The context is derived again at this instant and must equal the one accepted,
                // and the link must still be the connected one.
                require(exactContext == receive.exactContext && this.connected === link) {
                    "CELLULAR_RECEIVE_CONTEXT_NOT_CURRENT"
                }
                val encrypted = CellularMediaVoiceBridgeV1
                    .fromWireAndClose(frame.voice, receive.acceptedKey)
                    .getOrThrow()
                // decryptAndClose takes ownership of the encrypted frame, so it is closed here
                // only when the check fails before that handoff.
                try {
                    requireExecutionCurrent()
                } catch (error: Throwable) {
                    encrypted.close()
                    throw error
                }
                // A rejected frame is thrown so the catch below stops receiving and reports it.
                when (val opened = receive.cipher.decryptAndClose(encrypted, now.toEpochMilli())) {
                    is CellularVoiceFrameOpenResult.Accepted ->
                        receive.jitter.offer(opened, now.toEpochMilli())
                    is CellularVoiceFrameOpenResult.Rejected ->
                        throw IllegalStateException("CELLULAR_VOICE_${opened.code.name}")
                }
                // Play every frame the jitter buffer has ready.
                while (true) {
                    // Each poll reads the clock afresh rather than reusing now.
                    val ready = receive.jitter.pollReady(clock.millis()) ?: break
                    requireExecutionCurrent()
                    val pcm = receive.codec.decode(PROFILE, ready.plaintext).getOrThrow()
                    // playAndClose takes ownership of the PCM buffer, so it is closed here only
                    // when the check fails before that handoff.
                    try {
                        requireExecutionCurrent()
                    } catch (error: Throwable) {
                        pcm.close()
                        throw error
                    }
                    audioEndpoint.playAndClose(receive.acceptedKey.context.callId, pcm).getOrThrow()
                    requireExecutionCurrent()
                }
            } catch (error: Throwable) {
                try {
                    // Stops only the receive state this frame was checked against, not one that
                    // has since replaced it.
                    if (this.receive === receive) {
                        stopReceiveLocked()
                    }
                    emitFault(link.floorSession.sessionEpoch, mediaCode(error))
                } finally {
                    frame.close()
                }
                return
            }
            frame.close()
        }
    }
}
