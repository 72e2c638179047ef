package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CellularPttEngine(
    private val adapters: CellularProductionAdapters? = null,
) : CommunicationEngine, AutoCloseable {

    private var selectedRoute: CellularChannelRoute? = null
    private var pendingLease: CellularFloorLease? = null
    private var activeLease: CellularFloorLease? = null
    private var activeReceive: CellularFloorEvent.ReceiveStarted? = null
    private var pendingSource: PttInputSource? = null
    private var acceptingPtt: Boolean = false
    private var safetyFaultLatched: Boolean = false
    private var activeHangCallId: String? = null
    private var lastCompletedCallId: String? = null
    private var floorLeaseExpiryJob: Job? = null
    private var requestGeneration: Long = 0L
    private var sessionGeneration: Long = 0L
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState())
    private val activeSources = LinkedHashSet<PttInputSource>()
    private val releaseRequiredSources = LinkedHashSet<PttInputSource>()

    private suspend fun leaseRevoked(event: CellularFloorEvent.LeaseRevoked, generation: Long) {
        val productionAdapters = adapters ?: return
        val target = pttMutex.withLock {
            // Ignores revokes from an older session, while PTT is not being accepted, or once a
            // safety fault is latched.
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched) {
                return
            }
            // A revoke can arrive before the lease becomes active, so the pending lease is matched
            // too; any mismatch in leaseId, callId or sessionEpoch drops the event.
            val alive = activeLease ?: pendingLease
            if (alive == null || alive.leaseId != event.leaseId || alive.callId != event.callId ||
                alive.sessionEpoch != event.sessionEpoch
            ) {
                return
            }
            // A revoke for the current lease without authenticated evidence is reported as a safety fault.
            if (event.authenticatedEventEvidenceId.isBlank()) {
                // This sentinel lets the fault be raised after the lock is released.
                return@withLock INVALID_LEASE
            }
            // Values captured from requestGeneration before the revoke no longer match it after
            // this bump.
            requestGeneration += 1L
            // Sources still held are recorded in releaseRequiredSources before the active set is
            // cleared.
            pendingSource?.let(releaseRequiredSources::add)
            releaseRequiredSources += activeSources
            pendingSource = null
            revokeTransmitPermitLocked()
            pendingLease = null
            activeLease = null
            activeSources.clear()
            floorLeaseExpiryJob?.cancel()
            floorLeaseExpiryJob = null
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                    exactFloorStateAuthenticated = true,
                    reason = "CELLULAR_FLOOR_LEASE_REVOKED",
                )
            }
            alive
        }
        if (target === INVALID_LEASE) {
            enterSafetyFault(
                "CELLULAR_FLOOR_REVOKE_UNAUTHENTICATED",
                generation = generation,
                sessionEpoch = event.sessionEpoch,
            )
            return
        }
        // The cast holds because the locked block returns either INVALID_LEASE or the matched
        // lease.
        val lease = target as CellularFloorLease
        // Unkeying runs outside the lock, and a failure latches a safety fault for this lease.
        val batchUnkeyResult = unkeyLease(productionAdapters, lease)
        if (batchUnkeyResult.isFailure) {
            enterSafetyFault("CELLULAR_FLOOR_REVOKE_UNKEY_FAILED", listOf(lease))
            return
        }
        pttMutex.withLock {
            // State may have changed while the lock was released, so the idle update applies only
            // if no fault is latched and PTT is still accepted.
            if (!safetyFaultLatched && acceptingPtt) {
                lastCompletedCallId = lease.callId
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        exactFloorStateAuthenticated = false,
                    )
                }
            }
        }
        // Emitted even when the check above skipped the update.
        emit(CommunicationEventType.TRANSMIT_ENDED, selectedRoute, reason = "CELLULAR_FLOOR_LEASE_REVOKED")
    }

    private suspend fun hangTimeStarted(event: CellularFloorEvent.HangTimeStarted, generation: Long) {
        // Unauthenticated hang events raise a fault before any generation or state check.
        if (event.authenticatedEventEvidenceId.isBlank()) {
            enterSafetyFault(
                "CELLULAR_HANG_EVENT_UNAUTHENTICATED",
                generation = generation,
                sessionEpoch = event.sessionEpoch,
            )
            return
        }
        pttMutex.withLock {
            // Hang time follows only the call that just completed on the selected channel, and
            // only while fully idle.
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched ||
                activeReceive != null || activeLease != null || pendingSource != null ||
                lastCompletedCallId != event.callId ||
                selectedRoute?.channelId != event.channelId ||
                stateFlow.value.operation != CommunicationOperationState.IDLE
            ) {
                return
            }
            activeHangCallId = event.callId
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.HANG_TIME,
                    exactFloorStateAuthenticated = true,
                )
            }
        }
    }

    private suspend fun hangTimeEnded(event: CellularFloorEvent.HangTimeEnded, generation: Long) {
        if (event.authenticatedEventEvidenceId.isBlank()) {
            enterSafetyFault(
                "CELLULAR_HANG_EVENT_UNAUTHENTICATED",
                generation = generation,
                sessionEpoch = event.sessionEpoch,
            )
            return
        }
        pttMutex.withLock {
            // Only the hang started for this callId can end it.
            if (generation != sessionGeneration || !acceptingPtt || safetyFaultLatched ||
                activeHangCallId != event.callId ||
                stateFlow.value.operation != CommunicationOperationState.HANG_TIME
            ) {
                return
            }
            activeHangCallId = null
            stateFlow.update {
                it.copy(
                    operation = CommunicationOperationState.IDLE,
                    exactFloorStateAuthenticated = false,
                )
            }
        }
    }
}
