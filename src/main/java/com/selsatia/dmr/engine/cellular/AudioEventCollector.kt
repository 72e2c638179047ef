/*
 * Forwards live-audio events for one session, fixed by the generation and epoch given at
 * construction, to the engine and turns the two fault kinds into safety faults.
 */
package com.selsatia.dmr.engine.cellular

import kotlinx.coroutines.flow.FlowCollector

internal class AudioEventCollector(
    private val engine: CellularPttEngine,
    private val generation: Long,
    private val epoch: Long,
) : FlowCollector<CellularAudioEvent> {
    override suspend fun emit(value: CellularAudioEvent) {
        // No audio event is acted on while the engine reports an execution failure.
        if (engine.currentExecutionFailureAndFault() != null) {
            return
        }
        if (!engine.isCurrentSessionEvent(generation, epoch, value.sessionEpoch())) return
        // Both fault branches pass the captured generation and epoch as the expected session for
        // the fault.
        when (value) {
            is CellularAudioEvent.Fault ->
                engine.enterSafetyFault(
                    "CELLULAR_AUDIO_SESSION_FAULT",
                    expectedSessionGeneration = generation,
                    expectedSessionEpoch = epoch,
                )
            is CellularAudioEvent.UnkeyStateUnknown ->
                engine.enterSafetyFault(
                    "CELLULAR_UNKEY_STATE_UNKNOWN",
                    expectedSessionGeneration = generation,
                    expectedSessionEpoch = epoch,
                )
        }
    }
}
