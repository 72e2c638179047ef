package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine : CommunicationEngine, AutoCloseable {

    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    private var sessionGeneration = 0L
    private var acceptingPtt = false
    private var safetyFaultLatched = false

    // Dispatches a floor event to its handler; invalid relay data and session faults latch a safety fault.
    internal suspend fun handleFloorEvent(event: CellularFloorEvent, generation: Long) {
        when (event) {
            is CellularFloorEvent.ReceiveStarted -> receiveStarted(event, generation)
            is CellularFloorEvent.ReceiveEnded -> receiveEnded(event, generation)
            is CellularFloorEvent.LeaseRevoked -> leaseRevoked(event, generation)
            is CellularFloorEvent.HangTimeStarted -> hangTimeStarted(event, generation)
            is CellularFloorEvent.HangTimeEnded -> hangTimeEnded(event, generation)
            is CellularFloorEvent.RelayMetrics -> {
                // Valid ranges are rtt and jitter at least 0, packet loss 0.0 to 100.0 and quality
                // 0 to 100, all inclusive. A loss of 100.5 or a quality of 101 latches a fault
                // instead of being shown.
                if (
                    event.rttMs < 0 ||
                    event.jitterMs < 0 ||
                    event.packetLossPercent !in 0.0..100.0 ||
                    event.qualityPercent !in 0..100
                ) {
                    enterSafetyFault(
                        "CELLULAR_RELAY_METRICS_INVALID",
                        generation = generation,
                        sessionEpoch = event.sessionEpoch,
                    )
                    // Returning here keeps the rejected metrics out of the state.
                    return
                }
                // The session check runs under pttMutex so generation, acceptingPtt and the fault
                // latch are read together rather than mid-change.
                pttMutex.withLock {
                    // Metrics from a stale or faulted session are ignored.
                    if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) return
                    stateFlow.update {
                        it.copy(
                            connectionState = if (event.degraded) {
                                CommunicationConnectionState.DEGRADED
                            } else {
                                CommunicationConnectionState.CONNECTED
                            },
                            qualityPercent = event.qualityPercent,
                            rttMs = event.rttMs,
                            jitterMs = event.jitterMs,
                            packetLossPercent = event.packetLossPercent,
                        )
                    }
                }
            }
            is CellularFloorEvent.RelayChanged -> {
                // Empty or whitespace-only ids fault. The region id is stored in state and also
                // sent as the ROUTE_CHANGED message.
                if (event.relayId.isBlank() || event.regionId.isBlank()) {
                    enterSafetyFault(
                        "CELLULAR_RELAY_CHANGE_INVALID",
                        generation = generation,
                        sessionEpoch = event.sessionEpoch,
                    )
                    return
                }
                stateFlow.update { it.copy(regionId = event.regionId) }
                emit(
                    type = CommunicationEventType.ROUTE_CHANGED,
                    message = event.regionId,
                    safetyAction = "CELLULAR_RELAY_CHANGED",
                )
            }
            is CellularFloorEvent.SessionFault -> {
                enterSafetyFault(
                    reason = "CELLULAR_FLOOR_SESSION_FAULT",
                    generation = generation,
                    sessionEpoch = event.sessionEpoch,
                )
            }
        }
    }

}
