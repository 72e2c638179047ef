package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val backend: CellularBackendConfiguration?,
    private val adapters: CellularProductionAdapters?,
) : CommunicationEngine, AutoCloseable {
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow<CommunicationState>(initialState())
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities())
    private val scanFlow = MutableStateFlow<CellularScanStatus?>(null)
    private var identity: VerifiedCellularIdentity? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var floorSession: CellularFloorSession? = null
    private var activeScanSession: CellularScanSession? = null
    private var sessionGeneration = 0L
    private var acceptingPtt = false
    private var safetyFaultLatched = false

    // Checks readiness and the scan adapter, prepares the request under the PTT lock, starts the scan,
    // activates the session when it is still valid, and stops or closes it otherwise.
    private suspend fun startScanLocked(scanListId: String?): Result<Unit> {
        // Only the readiness and adapter failures publish an UNAVAILABLE scan status; later
        // failures return without it.
        currentReadinessFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        scanAdapterFailureCode()?.let { code ->
            scanFlow.value = CellularScanStatus(CellularScanPhase.UNAVAILABLE, code)
            return failure(code)
        }
        val scanAdapter = adapters?.scanControl ?: return failure("CELLULAR_SCAN_ADAPTER_MISSING")
        if (scanListId != null && !isSafeIdentifier(scanListId)) return failure("CELLULAR_SCAN_LIST_ID_INVALID")
        if (stateFlow.value.connection !in setOf(CommunicationConnectionState.CONNECTED, CommunicationConnectionState.DEGRADED)) {
            return failure("CELLULAR_SCAN_NOT_CONNECTED")
        }
        if (!capabilityFlow.value.scan) return failure("CELLULAR_SCAN_RECONNECT_REQUIRED")
        // The lock is held only to check state and reserve SCANNING; the adapter start runs
        // outside it so that call never holds pttMutex.
        val preparation = pttMutex.withLock {
            val active = activeScanSession
            if (active != null) {
                // A repeat start with no list id, or with the active requested or effective id,
                // succeeds without starting anything; any other id fails.
                val same = scanListId == null || scanListId == active.requestedScanListId || scanListId == active.effectiveScanListId
                ScanPreparation(
                    identity, floorSession, selectedRoute?.channelId, sessionGeneration,
                    alreadyActive = same,
                    errorCode = if (same) null else "CELLULAR_SCAN_ALREADY_ACTIVE",
                )
            } else {
                val error = when {
                    identity == null -> "CELLULAR_SCAN_IDENTITY_UNAVAILABLE"
                    floorSession == null -> "CELLULAR_SCAN_SESSION_UNAVAILABLE"
                    // Without an explicit list the selected route's channel is required.
                    scanListId == null && selectedRoute == null -> "CELLULAR_SCAN_LIST_REQUIRED"
                    stateFlow.value.operation != CommunicationOperationState.IDLE -> "CELLULAR_SCAN_BUSY"
                    else -> null
                }
                // Setting SCANNING inside the lock reserves the operation, so a second caller
                // before activation gets CELLULAR_SCAN_BUSY.
                if (error == null) stateFlow.update { it.copy(operation = CommunicationOperationState.SCANNING, scanning = true) }
                ScanPreparation(identity, floorSession, selectedRoute?.channelId, sessionGeneration, errorCode = error)
            }
        }
        preparation.errorCode?.let { return failure(it) }
        if (preparation.alreadyActive) return Result.success(Unit)
        val verifiedIdentity = preparation.identity ?: return scanStartFailure("CELLULAR_SCAN_IDENTITY_UNAVAILABLE", scanAdapter = null)
        val session = preparation.floorSession ?: return scanStartFailure("CELLULAR_SCAN_SESSION_UNAVAILABLE", scanAdapter = null)
        scanFlow.value = CellularScanStatus(CellularScanPhase.STARTING, "CELLULAR_SCAN_STARTING", scanListId)
        val backendConfig = backend ?: return scanStartFailure("CELLULAR_SCAN_CONFIGURATION_MISSING", scanAdapter)
        val request = CellularScanRequest(
            scanListId = scanListId,
            selectedChannelId = preparation.selectedChannelId,
            sessionEpoch = session.sessionEpoch,
        )
        val scanSession = scanAdapter.start(backendConfig, verifiedIdentity, session, request).getOrElse {
            return scanStartFailure("CELLULAR_SCAN_START_FAILED", scanAdapter)
        }
        if (!isValidScanSession(scanSession, scanListId, session.sessionEpoch)) {
            scanAdapter.forceClose()
            // Disabling the scan capability makes later starts fail at the capability check with
            // CELLULAR_SCAN_RECONNECT_REQUIRED.
            capabilityFlow.update { it.copy(scan = false) }
            return scanStartFailure("CELLULAR_SCAN_SESSION_INVALID", scanAdapter = null)
        }
        // Re-checks under the lock after the adapter call. A changed generation, PTT no longer
        // accepted, a latched safety fault, a different session epoch, or an operation that has
        // left SCANNING all mean this scan started against a session that no longer holds.
        val activated = pttMutex.withLock {
            val currentSession = floorSession
            if (preparation.sessionGeneration == sessionGeneration &&
                acceptingPtt && !safetyFaultLatched &&
                currentSession != null && currentSession.sessionEpoch == scanSession.sessionEpoch &&
                stateFlow.value.operation == CommunicationOperationState.SCANNING
            ) {
                activeScanSession = scanSession
                true
            } else {
                false
            }
        }
        if (!activated) {
            // A stale scan is stopped by id, and force-closed only if the stop fails, so the
            // adapter is not left running.
            if (scanAdapter.stop(scanSession.scanSessionId).isFailure) scanAdapter.forceClose()
            return scanStartFailure("CELLULAR_SCAN_SESSION_STALE", scanAdapter = null)
        }
        scanFlow.value = CellularScanStatus(
            CellularScanPhase.SCANNING, "CELLULAR_SCAN_ACTIVE",
            scanSession.requestedScanListId, scanSession.effectiveScanListId, scanSession.scanSessionId,
        )
        emit(CommunicationEventType.SCAN_STARTED, reasonCode = "CELLULAR_SCAN_ACTIVE")
        return Result.success(Unit)
    }

}
