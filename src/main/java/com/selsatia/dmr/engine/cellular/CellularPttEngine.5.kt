package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.CommunicationTransport
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val adapters: CellularProductionAdapters? = null,
) : CommunicationEngine, AutoCloseable {

    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val capabilityFlow = MutableStateFlow(unavailableCapabilities())
    private val gateFlow = MutableStateFlow(currentReadiness())
    private val scanFlow = MutableStateFlow(disconnectedScanStatus())
    private val emergencyFlow = MutableStateFlow(disconnectedEmergencyStatus())
    private val activeSources = linkedSetOf<PttInputSource>()

    private var identity: VerifiedCellularIdentity? = null
    private var relay: CellularRelayMeasurement? = null
    private var floorSession: CellularFloorSession? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var activeLease: CellularFloorLease? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeScanSession: CellularScanSession? = null
    private var sessionGeneration = 0L
    private var requestGeneration = 0L
    private var acceptingPtt = false
    private var safetyFaultLatched = false
    private var pendingSource: PttInputSource? = null
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var lastCompletedCallId: String? = null
    private var activeHangCallId: String? = null
    private val acknowledgedEmergencyIds = linkedSetOf<String>()
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()

    // Clears the session state under the PTT lock, then tears down every adapter;
    // any adapter failure latches a safety fault.
    private suspend fun disconnectLocked(): Result<Unit> {
        val adapterSnapshot = adapters
        // Captured before teardown so the result reports a fault only if one was latched before
        // this call; a fault raised by this teardown returns its own code below.
        val wasSafetyFaulted = safetyFaultLatched
        // Read before stateFlow is replaced so the FAULT state keeps the original error code, with
        // the generic latch code when none was set.
        val faultCode = stateFlow.value.lastErrorCode ?: "CELLULAR_SAFETY_FAULT_LATCHED"
        val teardown = pttMutex.withLock {
            acceptingPtt = false
            // Bumping both generations marks anything captured under the old values as belonging
            // to an earlier session or request.
            sessionGeneration++
            requestGeneration++
            pendingSource = null
            // Leases are taken before the fields are cleared; distinctBy unkeys a lease only once
            // when it is both active and pending.
            val leases = listOfNotNull(activeLease, pendingLease).distinctBy { it.leaseId }
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            releaseRequiredSources.clear()
            activeReceive = null
            activeHangCallId = null
            val scan = activeScanSession
            activeScanSession = null
            acknowledgedEmergencyIds.clear()
            DisconnectTeardown(leases, scan)
        }
        // Capabilities and state drop before adapter teardown, so observers see transmit denied
        // even if teardown later fails.
        capabilityFlow.value = unavailableCapabilities()
        stateFlow.value = if (wasSafetyFaulted) {
            CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connectionState = CommunicationConnectionState.FAULT,
                operationState = CommunicationOperationState.ERROR,
                transmitDenied = true,
                lastErrorCode = faultCode,
            )
        } else {
            CommunicationState(
                transport = CommunicationTransport.CELLULAR,
                connectionState = CommunicationConnectionState.DISCONNECTED,
                operationState = CommunicationOperationState.IDLE,
                transmitDenied = true,
            )
        }
        cancelSessionJobs()
        // Without adapters there is nothing to tear down, so only local state is reset.
        adapterSnapshot ?: run {
            identity = null
            relay = null
            floorSession = null
            selectedRoute = null
            scanFlow.value = disconnectedScanStatus()
            emergencyFlow.value = disconnectedEmergencyStatus()
            gateFlow.value = currentReadiness()
            emit(CommunicationEventType.DISCONNECTED)
            return if (wasSafetyFaulted) {
                failure("CELLULAR_SAFETY_FAULT_LATCHED")
            } else {
                Result.success(Unit)
            }
        }
        var failed = false
        // Every teardown step runs even after an earlier one fails; failures are only collected.
        teardown.leases.forEach { lease ->
            unkeyLease(adapterSnapshot, lease).onFailure { failed = true }
        }
        // scanControl is used only when no scan adapter failure is reported; a failing stop is not
        // counted, only forceClose.
        if (scanAdapterFailureCode() == null) {
            adapterSnapshot.scanControl!!.apply {
                teardown.scanSession?.let { stop(it.scanSessionId) }
                forceClose().onFailure { failed = true }
            }
        }
        if (emergencyAdapterFailureCode() == null) {
            adapterSnapshot.emergencyTransport!!.forceClose().onFailure { failed = true }
        }
        adapterSnapshot.liveAudio.disconnect().onFailure { failed = true }
        adapterSnapshot.floorControl.disconnect().onFailure { failed = true }
        // On failure the identity, relay and route are kept and DISCONNECTED is not emitted.
        if (failed) {
            enterSafetyFault("CELLULAR_DISCONNECT_TEARDOWN_FAILED")
            return failure("CELLULAR_DISCONNECT_TEARDOWN_FAILED")
        }
        identity = null
        relay = null
        floorSession = null
        selectedRoute = null
        activeReceive = null
        lastCompletedCallId = null
        scanFlow.value = disconnectedScanStatus()
        emergencyFlow.value = disconnectedEmergencyStatus()
        // Readiness is not refreshed while a safety fault is latched.
        if (!safetyFaultLatched) gateFlow.value = currentReadiness()
        emit(CommunicationEventType.DISCONNECTED)
        return if (wasSafetyFaulted) {
            failure("CELLULAR_SAFETY_FAULT_LATCHED")
        } else {
            Result.success(Unit)
        }
    }
}
