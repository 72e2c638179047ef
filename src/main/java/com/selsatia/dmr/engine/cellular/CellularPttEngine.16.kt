package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationPrivacyState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine internal constructor(
    private val adapters: CellularProductionAdapters? = null,
) : CommunicationEngine, AutoCloseable {
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    override val state: StateFlow<CommunicationState> = stateFlow.asStateFlow()
    private val activeSources = LinkedHashSet<PttInputSource>()
    private val releaseRequiredSources = LinkedHashSet<PttInputSource>()
    private var acceptingPtt = false
    private var safetyFaultLatched = false
    private var sessionGeneration = 0L
    private var requestGeneration = 0L
    private var selectedRoute: CellularChannelRoute? = null
    private var activeScanSession: CellularScanSession? = null
    private var pendingSource: PttInputSource? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeLease: CellularFloorLease? = null
    private var floorLeaseExpiryJob: Job? = null
    private var receiveLeaseExpiryJob: Job? = null
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var activeHangCallId: String? = null
    private var lastCompletedCallId: String? = null

    private suspend fun receiveStarted(event: CellularFloorEvent.ReceiveStarted, generation: Long) {
        val invalidReason = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                "CELLULAR_STALE_SESSION_EVENT"
            } else {
                validateReceive(event)
            }
        }
        // Stale events are dropped silently, and only a validation failure latches a fault.
        if (invalidReason == "CELLULAR_STALE_SESSION_EVENT") return
        if (invalidReason != null) {
            enterSafetyFault(invalidReason, sessionGeneration = generation, sessionEpoch = event.sessionEpoch)
            return
        }
        // With no adapters, a valid receive is ignored and state is left unchanged.
        val productionAdapters = adapters ?: return
        var stateRejected = false
        // The lock was released after validation, so the session, PTT and fault checks are
        // repeated before any state changes.
        val leasesToUnkey = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                stateRejected = true
                return@withLock emptyList<CellularFloorLease>()
            }
            val current = activeReceive
            if (current != null) {
                // A repeat of the same callId and sessionEpoch unkeys nothing and leaves state as
                // it is, but still reaches the RECEIVE_STARTED emit below.
                return@withLock if (current.callId == event.callId && current.sessionEpoch == event.sessionEpoch) {
                    emptyList()
                } else {
                    // null signals an overlap to the caller, which latches CELLULAR_RX_OVERLAP.
                    null // A different call while receive is active violates the no-overlap safety contract.
                }
            }
            requestGeneration += 1L
            // Every pending or held source is moved into releaseRequiredSources.
            pendingSource?.let(releaseRequiredSources::add)
            releaseRequiredSources += activeSources
            pendingSource = null
            activeSources.clear()
            // The pending and active lease can be the same lease, so they are deduplicated by
            // leaseId to avoid unkeying it twice.
            val leases = listOfNotNull(pendingLease, activeLease).distinctBy { it.leaseId }
            // The transmit permit and both leases are cleared under the lock before any unkey
            // call, so no new transmit can start while leases are unkeyed.
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            activeReceive = event
            activeHangCallId = null
            scheduleReceiveLeaseExpiry(generation, event)
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.RECEIVING,
                    sourceRadioId = event.sourceRadioId,
                    callType = event.callType,
                    destinationTalkgroupId = event.destinationTalkgroupId,
                    destinationRadioId = event.destinationRadioId,
                    privacyState = CommunicationPrivacyState.ENCRYPTED_VERIFIED,
                    receiverActive = true,
                )
            }
            leases
        }
        if (stateRejected) return
        if (leasesToUnkey == null) {
            enterSafetyFault("CELLULAR_RX_OVERLAP")
            return
        }
        // Unkeying runs outside the mutex. The first failure latches a fault with the whole lease
        // list, and later leases are not tried.
        for (lease in leasesToUnkey) {
            val unkeyed = unkeyLease_0E7RQCE(productionAdapters, lease)
            if (unkeyed.isFailure) {
                enterSafetyFault("CELLULAR_RX_PREEMPT_UNKEY_FAILED", leasesToUnkey)
                return
            }
        }
        emit(CommunicationEventType.RECEIVE_STARTED, toRoute(event), event.sourceRadioId)
    }

    private suspend fun receiveEnded(event: CellularFloorEvent.ReceiveEnded, generation: Long) {
        val completed = pttMutex.withLock {
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                return@withLock null
            }
            val current = activeReceive
            // An end for a different call or epoch, or with no active receive, is ignored.
            if (current == null || current.callId != event.callId || current.sessionEpoch != event.sessionEpoch) {
                return@withLock null
            }
            // A blank evidence id keeps activeReceive set and the state RECEIVING, and is reported
            // as a fault instead.
            if (event.authenticatedEventEvidenceId.isBlank()) return@withLock INVALID_RECEIVE_END
            activeReceive = null
            receiveLeaseExpiryJob?.cancel()
            receiveLeaseExpiryJob = null
            lastCompletedCallId = current.callId
            val route = selectedRoute
            stateFlow.update {
                // Route fields are restored only when the state is still RECEIVING. Any other
                // operation is left as it is.
                if (it.operation == CommunicationOperationState.RECEIVING) {
                    it.copy(
                        operation = if (activeScanSession != null) CommunicationOperationState.SCANNING else CommunicationOperationState.IDLE,
                        sourceRadioId = null,
                        callType = route?.callType,
                        destinationTalkgroupId = route?.destinationTalkgroupId,
                        destinationRadioId = route?.destinationRadioId,
                        receiverActive = activeScanSession != null,
                    )
                } else {
                    it
                }
            }
            current
        }
        when (completed) {
            // The sentinel is matched before the ReceiveStarted type check.
            INVALID_RECEIVE_END -> enterSafetyFault("CELLULAR_RX_END_UNAUTHENTICATED", sessionGeneration = generation, sessionEpoch = event.sessionEpoch)
            is CellularFloorEvent.ReceiveStarted -> emit(CommunicationEventType.RECEIVE_ENDED, toRoute(completed), completed.sourceRadioId, event.durationMs)
            else -> Unit
        }
    }

}
