package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val adapters: CellularProductionAdapters?
) : CommunicationEngine, AutoCloseable {
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities())
    private val pttMutex = Mutex()
    private var identity: VerifiedCellularIdentity? = null
    private var sessionGeneration = 0L
    private var selectedRoute: CellularChannelRoute? = null
    private var activeScanSession: CellularScanSession? = null
    private val scanFlow = MutableStateFlow(
        CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
    )

    internal suspend fun handleScanEvent(
        event: CellularScanEvent,
        generation: Long,
        scanAdapter: CellularScanControlAdapter
    ) {
        // Events from a stale generation or another scan session are ignored.
        pttMutex.withLock {
            if (
                activeScanSession?.scanSessionId != event.scanSessionId ||
                generation != sessionGeneration ||
                activeScanSession?.sessionEpoch != event.sessionEpoch
            ) {
                return
            }
        }
        when (event) {
            is CellularScanEvent.RouteCandidate -> {
                // The checks run in order and the first non-null code wins. Validation runs before
                // authorization.
                val code = when {
                    event.authenticatedEventEvidenceId.isBlank() ->
                        "CELLULAR_SCAN_EVENT_UNAUTHENTICATED"
                    stateFlow.value.operation != CommunicationOperationState.SCANNING ->
                        "CELLULAR_SCAN_EVENT_OUT_OF_STATE"
                    else -> validateRoute(event.route)
                        ?: authorizeRoute(event.route, identity)
                }
                if (code != null) {
                    failScanRuntime(code, scanAdapter)
                    return
                }
                val selected = adapters?.floorControl?.selectRoute(event.route)
                // A null result counts as a failure too. This happens when there are no adapters
                // or no floor-control adapter.
                if (selected?.isFailure != false) {
                    failScanRuntime("CELLULAR_SCAN_ROUTE_SELECT_FAILED", scanAdapter)
                    return
                }
                var selectedNow = false
                pttMutex.withLock {
                    if (
                        activeScanSession?.scanSessionId == event.scanSessionId &&
                        generation == sessionGeneration &&
                        stateFlow.value.operation == CommunicationOperationState.SCANNING
                    ) {
                        selectedRoute = event.route
                        stateFlow.update {
                            it.copy(
                                channelId = event.route.channelId,
                                callType = event.route.callType,
                                destinationTalkgroupId =
                                    event.route.destinationTalkgroupId,
                                destinationRadioId = event.route.destinationRadioId,
                                errorCode = null
                            )
                        }
                        selectedNow = true
                    }
                }
                // The event is emitted outside the lock, and only when the route was committed.
                if (selectedNow) {
                    emit(
                        type = CommunicationEventType.CHANNEL_CHANGED,
                        route = event.route,
                        code = "CELLULAR_SCAN_ROUTE_SELECTED"
                    )
                }
            }
            is CellularScanEvent.Stopped -> {
                // A stop event that is unauthenticated or has an unsafe reason code is handled as
                // a runtime fault, not as a normal stop.
                if (
                    event.authenticatedEventEvidenceId.isBlank() ||
                    !isSafeIdentifier(event.reasonCode)
                ) {
                    failScanRuntime("CELLULAR_SCAN_STOP_EVENT_INVALID", scanAdapter)
                    return
                }
                pttMutex.withLock {
                    // Only the matching session is cleared. A stop for another session can still
                    // end a SCANNING state.
                    if (activeScanSession?.scanSessionId == event.scanSessionId) {
                        activeScanSession = null
                    }
                    if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                        stateFlow.update {
                            it.copy(
                                operation = CommunicationOperationState.IDLE,
                                scanActive = false
                            )
                        }
                    }
                }
                scanFlow.value =
                    CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
                emit(
                    type = CommunicationEventType.SCAN_STOPPED,
                    code = event.reasonCode
                )
            }
            is CellularScanEvent.Fault ->
                failScanRuntime(
                    event.diagnosticCode.takeIf { isSafeIdentifier(it) }
                        ?: "CELLULAR_SCAN_EVENT_INVALID",
                    scanAdapter
                )
        }
    }

    private suspend fun failScanRuntime(
        code: String,
        scanAdapter: CellularScanControlAdapter
    ) {
        // The adapter is force-closed before the lock is taken. This happens even when the session
        // was already cleared.
        scanAdapter.forceClose()
        pttMutex.withLock {
            activeScanSession = null
            // Moving to IDLE and recording the error code happen only while SCANNING. Any other
            // operation state is left as it is.
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        scanActive = false,
                        errorCode = code
                    )
                }
            }
        }
        // Any scan fault turns off the scan capability. No shown path turns it back on.
        capabilityFlow.update { it.copy(canScan = false) }
        scanFlow.value = CellularScanStatus(CellularScanPhase.FAULT, code)
        emit(type = CommunicationEventType.SCAN_STOPPED, code = code)
    }
}
