package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationLinkMode
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttDenyReason
import com.selsatia.dmr.engine.api.PttGrant
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val scope: CoroutineScope,
    initialState: CommunicationState = CommunicationState.initial(route = CellularChannelRoute.AUTO, mode = CommunicationLinkMode.CELLULAR),
    private val diagnostics: CellularPttDiagnostics? = null,
    resources: CellularPttResources = CellularPttResources.NoOp,
) : CommunicationEngine, AutoCloseable {
    private val pttMutex = Mutex()
    /**
     * The operation state is derived from the connection state. For example, CONNECTING maps to
     * IDLE, and isRegistered is true only when the connection state is CONNECTED.
     */
    private val stateFlow = MutableStateFlow(
        initialState
            .withConnection(initialState.connectionState)
            .withOperation(
                operationState = when (initialState.connectionState) {
                    CommunicationConnectionState.DISCONNECTING -> CommunicationOperationState.DISCONNECTING
                    CommunicationConnectionState.CONNECTED -> CommunicationOperationState.CONNECTED
                    CommunicationConnectionState.ERROR -> CommunicationOperationState.ERROR
                    CommunicationConnectionState.CONNECTING, CommunicationConnectionState.DISCONNECTED -> CommunicationOperationState.IDLE
                },
                isRegistered = initialState.connectionState == CommunicationConnectionState.CONNECTED,
                error = initialState.error,
            ),
    )
    /**
     * A linked set keeps sources in insertion order and ignores duplicates.
     */
    private val activeSources = linkedSetOf<PttInputSource>()
    private var acceptingPtt = initialState.operationState != CommunicationOperationState.DISCONNECTING
    /**
     * Only an ERROR carrying CALL_CONTROLLER_FAILED starts out latched.
     */
    private var safetyFaultLatched = initialState.operationState == CommunicationOperationState.ERROR &&
        initialState.error == "CALL_CONTROLLER_FAILED"
    private var pendingSource: PttInputSource? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeLease: CellularFloorLease? = null
    private var transmitPermit: RevocableCellularTransmitPermit? = null

    override fun state(): Flow<CommunicationState> = stateFlow

    // Installs a transmit permit for the granted lease, starts live audio and promotes the lease to active.
    // If the request was superseded on the way, the floor is released again and the grant is denied.
    private suspend fun activateGrantedFloor(
        request: PendingRequest,
        lease: CellularFloorLease,
        productionAdapters: CellularProductionAdapters,
    ): Result<PttGrant> {
        currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
        // A lease from another session epoch is treated as a safety fault, not a plain denial.
        if (!leaseIsValid(lease, request.floorSession.sessionEpoch)) {
            clearFailedPending(request, "CELLULAR_FLOOR_LEASE_INVALID")
            enterSafetyFault("CELLULAR_FLOOR_LEASE_INVALID", listOf(lease))
            return failure("CELLULAR_FLOOR_LEASE_INVALID")
        }
        val permit = RevocableCellularTransmitPermit()
        // The permit is installed only if the request is still current and no execution failure is
        // pending. Any earlier permit is revoked first, so at most one permit is held at a time.
        val installed = pttMutex.withLock {
            if (!isCurrent(request) || currentExecutionFailureCodeNow() != null) return@withLock false
            revokeTransmitPermitLocked()
            transmitPermit = permit
            pendingLease = lease
            scheduleFloorLeaseExpiry(request.sessionGeneration, lease)
            true
        }
        // The floor was granted but the request is gone, so the lease must be released. If the
        // release fails, a safety fault is latched because the floor may stay held.
        if (!installed) {
            permit.revoke()
            productionAdapters.floorControl.releaseFloor(lease.leaseId)
                .onFailure {
                    enterSafetyFault(
                        "CELLULAR_LATE_GRANT_UNKEY_FAILED",
                        listOf(lease),
                    )
                    return failure("CELLULAR_LATE_GRANT_UNKEY_FAILED")
                }
            currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
            return Result.success(PttGrant.Denied(PttDenyReason.SAFETY_BLOCKED, "CELLULAR_PTT_RELEASED_BEFORE_GRANT"))
        }
        val beginResult = productionAdapters.liveAudio.beginTransmit(
            CellularLiveTransmitAuthorization(
                lease = lease,
                route = request.route,
                radioId = request.identity.radioId,
                floorSessionId = request.floorSession.sessionId,
                floorSessionEpoch = request.floorSession.sessionEpoch,
                transmitPermit = permit,
            ),
        )
        // The outcome is captured first because an execution failure takes precedence over an
        // audio start failure.
        val beginSucceeded = beginResult.isSuccess
        currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
        if (!beginSucceeded) {
            permit.revoke()
            clearFailedPending(request, "CELLULAR_AUDIO_START_FAILED")
            enterSafetyFault("CELLULAR_AUDIO_START_FAILED", listOf(lease))
            return failure("CELLULAR_AUDIO_START_FAILED")
        }
        // Checked again under the lock because beginTransmit suspends, so the request may have
        // been superseded or the permit replaced meanwhile. The identity check on the permit
        // rejects a newer permit installed by a later request.
        val owned = pttMutex.withLock {
            val validForTransmit = isCurrent(request) &&
                pendingLease?.leaseId == lease.leaseId &&
                transmitPermit === permit &&
                permit.active.value &&
                currentExecutionFailureCodeNow() == null
            if (!validForTransmit) return@withLock false
            pendingSource = null
            pendingLease = null
            activeLease = lease
            activeSources += request.source
            stateFlow.update { state ->
                state.copy(operationState = CommunicationOperationState.TRANSMITTING, isReceiving = false)
            }
            true
        }
        // This second lock pass emits events only while PTT is still accepted, no safety fault is
        // latched and this lease and permit are still active. Ownership alone does not guarantee
        // that the grant is announced.
        val emitted = owned && pttMutex.withLock {
            acceptingPtt &&
                !safetyFaultLatched &&
                activeLease?.leaseId == lease.leaseId &&
                transmitPermit === permit &&
                permit.active.value &&
                currentExecutionFailureCodeNow() == null &&
                run {
                    // FLOOR_GRANTED is always emitted before TRANSMIT_STARTED.
                    emit(CommunicationEventType.FLOOR_GRANTED, request.route)
                    emit(CommunicationEventType.TRANSMIT_STARTED, request.route)
                    true
                }
        }
        // Audio may already be live here, so the permit is revoked before the lease is unkeyed. A
        // failed unkey latches a safety fault instead of reporting a denial.
        if (!emitted) {
            currentExecutionFailureAndFault()?.let { return unavailablePtt(it) }
            permit.revoke()
            return unkeyLease(productionAdapters, lease).fold(
                onSuccess = {
                    Result.success(
                        PttGrant.Denied(
                            PttDenyReason.SAFETY_BLOCKED,
                            "CELLULAR_PTT_RELEASED_BEFORE_GRANT",
                        ),
                    )
                },
                onFailure = {
                    enterSafetyFault("CELLULAR_LATE_AUDIO_UNKEY_FAILED", listOf(lease))
                    failure("CELLULAR_LATE_AUDIO_UNKEY_FAILED")
                },
            )
        }
        return Result.success(PttGrant.Granted)
    }

}
