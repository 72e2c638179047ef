package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationCapabilities
import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CellularPttEngine(
    private val adapters: CellularProductionAdapters?,
    private val scope: CoroutineScope
) : CommunicationEngine, AutoCloseable {
    private val pttMutex = Mutex()

    private val stateFlow = MutableStateFlow(
        CommunicationState(
            engine = EngineIdentity.CELLULAR_ENDPOINT,
            connectionState = CommunicationConnectionState.DISCONNECTED,
            operationState = CommunicationOperationState.IDLE,
            capabilities = CommunicationCapabilities.LIVE_AUDIO
        )
    )
    private val capabilityFlow = MutableStateFlow(CommunicationCapabilities.LIVE_AUDIO)
    private val gateFlow = MutableStateFlow(gateForState(requested = null))
    private val scanFlow = MutableStateFlow(freshScanStatus())
    private val emergencyFlow = MutableStateFlow(
        CellularEmergencyStatus(scanUnavailableReason = emergencyAdapterFailureCode())
    )
    private val sessionJobs = mutableListOf<Job>()
    private val acknowledgedEmergencyIds = linkedSetOf<String>()

    // Session state.
    private var requestGeneration: Long = 0
    private var sessionGeneration: Long = 0
    private var identity: VerifiedCellularIdentity? = null
    private var identityExpiryJob: Job? = null
    private var identityFreshnessJob: Job? = null
    private var floorSession: CellularFloorSession? = null
    private var activeScanSession: CellularScanSession? = null
    private var activeLease: CellularFloorLease? = null
    private var pendingLease: CellularFloorLease? = null
    private var floorLeaseExpiryJob: Job? = null
    private var pendingSource: PttInputSource? = null
    private val activeSources = linkedSetOf<PttInputSource>()
    private var acceptingPtt: Boolean = false
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var receiveLeaseExpiryJob: Job? = null
    private var activeHangCallId: String? = null
    private var safetyFaultLatched: Boolean = false

    /**
     * Latches a fail-closed safety fault. Returns false when an expected session,
     * floor epoch, lease, receive call or identity no longer matches the current state.
     */
    private suspend fun enterSafetyFault(
        code: String,
        additionalLeases: List<CellularFloorLease> = emptyList(),
        expectedSessionGeneration: Long? = null,
        expectedSessionEpoch: Long? = null,
        expectedLeaseId: String? = null,
        expectedReceiveCallId: String? = null,
        expectedIdentityCertificateId: String? = null
    ): Boolean = withContext(NonCancellable) {
        // All session fields change under pttMutex; when any expectation no longer matches,
        // nothing is touched and the call returns false.
        val leases = pttMutex.withLock {
            // A latched fault has already cleared acceptingPtt and bumped the generation, so a
            // repeat fault tied to the same session returns false.
            if (expectedSessionGeneration != null &&
                (sessionGeneration != expectedSessionGeneration || !acceptingPtt)
            ) return@withLock null
            if (expectedSessionEpoch != null && floorSession?.sessionEpoch != expectedSessionEpoch) return@withLock null
            if (expectedLeaseId != null && activeLease?.leaseId != expectedLeaseId && pendingLease?.leaseId != expectedLeaseId) return@withLock null
            if (expectedReceiveCallId != null && activeReceive?.callId != expectedReceiveCallId) return@withLock null
            if (expectedIdentityCertificateId != null && identity?.certificateId != expectedIdentityCertificateId) return@withLock null
            safetyFaultLatched = true
            acceptingPtt = false
            // Bumping both generations makes callbacks holding the old values fail their own
            // generation checks.
            sessionGeneration++
            requestGeneration++
            val collected = listOfNotNull(activeLease, pendingLease) + additionalLeases
            // An extra lease equal to the active or pending one would otherwise be ended and
            // released twice.
            val leases = collected.distinctBy { it.leaseId }
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            activeReceive = null
            activeHangCallId = null
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            leases
        } ?: return@withContext false
        capabilityFlow.value = unavailableCapabilities()
        // The compare-and-set loop retries so that concurrent updates to other state fields are
        // kept, not overwritten.
        while (true) {
            val current = stateFlow.value
            if (stateFlow.compareAndSet(
                    current,
                    current.copy(
                        connectionState = CommunicationConnectionState.FAULT,
                        operationState = CommunicationOperationState.ERROR,
                        pttGesture = null,
                        safetyFaultLatched = true,
                        lastFaultCode = code
                    )
                )
            ) break
        }
        gateFlow.value = runtimeFault(
            code,
            CellularGateRequirement.LIVE_RELAY_SESSION
        )
        scanFlow.value = CellularScanStatus(CellularScanPhase.FAULT, code)
        emergencyFlow.value = CellularEmergencyStatus(
            CellularEmergencyPhase.FAULT,
            code
        )
        // Without adapters there is nothing to close, but jobs are still cancelled and the FAULT
        // event is still emitted.
        val floors = adapters
        if (floors == null) {
            cancelSessionJobs()
            emit(
                CommunicationEventType.FAULT,
                reason = code
            )
            return@withContext true
        }
        // Each lease's transmit is ended before its floor is released.
        leases.forEach {
            floors.liveAudio.endTransmit(it.leaseId)
            floors.floorControl.releaseFloor(it.leaseId)
        }
        floors.liveAudio.forceClose()
        floors.floorControl.forceClose()
        // The scan transport is force-closed only while scanAdapterFailureCode() reports no
        // failure.
        val scanOpen = floors.scanControl?.takeIf {
            scanAdapterFailureCode() == null
        }
        scanOpen?.forceClose()
        val emergencyOpen = floors.emergencyTransport?.takeIf {
            emergencyAdapterFailureCode() == null
        }
        // A failed emergency transport is not force-closed; the rest of teardown still completes.
        if (floors.emergencyTransport != null && emergencyOpen == null) {
            cancelSessionJobs()
            emit(
                CommunicationEventType.FAULT,
                reason = code
            )
            return@withContext true
        }
        emergencyOpen?.forceClose()
        cancelSessionJobs()
        emit(
            CommunicationEventType.FAULT,
            reason = code
        )
        true
    }

    /**
     * Only jobs in sessionJobs are cancelled; the four handles are just dropped.
     */
    private fun cancelSessionJobs() {
        identityExpiryJob = null
        identityFreshnessJob = null
        floorLeaseExpiryJob = null
        receiveLeaseExpiryJob = null
        sessionJobs.forEach(Job::cancel)
        sessionJobs.clear()
    }
}
