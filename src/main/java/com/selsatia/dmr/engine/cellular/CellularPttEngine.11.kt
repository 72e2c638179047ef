package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.EmergencyEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine private constructor(
    private val adapters: CellularProductionAdapters?,
) : CommunicationEngine, AutoCloseable {
    private var activeScanSession: CellularScanSession? = null
    internal val lifecycleMutex: Mutex
    private val pttMutex: Mutex
    private val stateFlow: MutableStateFlow<CommunicationState>
    private val capabilityFlow: MutableStateFlow<CommunicationCapabilities>
    private val scanFlow: MutableStateFlow<CellularScanStatus>
    override val state: StateFlow<CommunicationState>

    override suspend fun stopScan(): Result<Unit> =
        openOperation {
            lifecycleMutex.withLock { stopScanLocked("CELLULAR_SCAN_STOPPED") }
        }

    /**
     * Caller must hold lifecycleMutex; readiness and adapter failures mark the scan UNAVAILABLE
     * before any session is touched.
     */
    private suspend fun stopScanLocked(detailCode: String): Result<Unit> {
        currentReadinessFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        scanAdapterFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        val scanControl = adapters?.scanControl ?: return failure("CELLULAR_SCAN_ADAPTER_MISSING")
        val session = pttMutex.withLock { activeScanSession }
        if (session == null) {
            // The return inside this branch leaves before the assignment, so an existing FAULT
            // status stays in place and its code is returned.
            scanFlow.value = if (scanFlow.value.phase == CellularScanPhase.FAULT) {
                return failure(scanFlow.value.code)
            } else if (stateFlow.value.connection in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
                CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
            } else disconnectedScanStatus()
            return Result.success(Unit)
        }
        scanFlow.value = CellularScanStatus(CellularScanPhase.STOPPING, "CELLULAR_SCAN_STOPPING", session.requestedScanListId, session.effectiveScanListId, session.scanSessionId)
        val protocolStopped = scanControl.stop(session.scanSessionId).isSuccess
        // A failed protocol stop falls back to forcing the scan session closed.
        val forcedStopped = if (protocolStopped) {
            true
        } else {
            scanControl.forceClose().isSuccess
        }
        pttMutex.withLock {
            // Clear only when the id still matches, so a session started while the stop call ran
            // outside pttMutex is not dropped.
            if (activeScanSession?.scanSessionId == session.scanSessionId) activeScanSession = null
            // Only a SCANNING operation is reset, so another operation already in progress is left
            // alone.
            if (stateFlow.value.operation == CommunicationOperationState.SCANNING) {
                stateFlow.update { it.copy(operation = CommunicationOperationState.IDLE, scanActive = false, failureCode = if (protocolStopped) null else "CELLULAR_SCAN_STOP_FAILED") }
            }
        }
        scanFlow.value = if (protocolStopped) {
            CellularScanStatus(CellularScanPhase.READY, "CELLULAR_SCAN_READY")
        } else {
            // Once the protocol stop has failed, site scanning is withdrawn from the capabilities.
            capabilityFlow.update {
                it.copy(
                    siteScanning = false,
                )
            }
            // FORCE_CLOSE_FAILED means both stops failed; STOP_FAILED means only the force close
            // succeeded.
            CellularScanStatus(CellularScanPhase.FAULT, if (!forcedStopped) "CELLULAR_SCAN_FORCE_CLOSE_FAILED" else "CELLULAR_SCAN_STOP_FAILED")
        }
        // Emitted whether or not the stop succeeded.
        emit(
            CommunicationEventType.SCAN_STOPPED,
            detail = detailCode,
        )
        // Success reflects the protocol stop alone; a successful force close still returns
        // failure.
        return if (protocolStopped) Result.success(Unit) else failure(scanFlow.value.code)
    }

    override suspend fun sendEmergency(event: EmergencyEvent): Result<Unit> =
        openOperation {
            lifecycleMutex.withLock { sendEmergencyLocked(event) }
        }

}
