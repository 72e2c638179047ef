package com.selsatia.dmr.engine.cellular

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.CommunicationEventType
import com.selsatia.dmr.engine.api.CommunicationOperationState
import com.selsatia.dmr.engine.api.CommunicationState
import com.selsatia.dmr.engine.api.EngineType
import com.selsatia.dmr.engine.api.PttInputSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With null adapters, any release that has a lease to unkey enters a safety fault.
 */
class CellularPttEngine(
    private val adapters: CellularProductionAdapters? = null,
) : CommunicationEngine, AutoCloseable {
    internal val lifecycleMutex = Mutex()
    private val pttMutex = Mutex()
    private val stateFlow = MutableStateFlow(CommunicationState(engineType = EngineType.CELLULAR))
    private val activeSources = linkedSetOf<PttInputSource>()
    private val releaseRequiredSources = linkedSetOf<PttInputSource>()
    private var acceptingPtt = false
    private var activeLease: CellularFloorLease? = null
    private var floorLeaseExpiryJob: Job? = null
    private var lastCompletedCallId: String? = null
    private var pendingLease: CellularFloorLease? = null
    private var pendingSource: PttInputSource? = null
    private var requestGeneration = 0L
    private var safetyFaultLatched = false
    private var selectedRoute: CellularChannelRoute? = null

    override suspend fun releasePtt(source: PttInputSource): Result<Unit> = openOperation {
        val adapters = adapters
        val action = pttMutex.withLock {
            // A release always clears the source's release requirement, whichever branch follows.
            releaseRequiredSources.remove(source)
            // Transmitting without a lease, or requesting with nothing pending: the unkey state is unknown.
            if (stateFlow.value.operation == CommunicationOperationState.TRANSMITTING && activeLease == null) {
                ReleaseAction(unknownState = true)
            } else if (stateFlow.value.operation == CommunicationOperationState.REQUESTING_PTT && pendingSource == null && pendingLease == null) {
                ReleaseAction(unknownState = true)
            } else if (pendingSource == source) {
                requestGeneration += 1
                pendingSource = null
                val pending = pendingLease
                revokeTransmitPermitLocked()
                pendingLease = null
                floorLeaseExpiryJob?.cancel()
                floorLeaseExpiryJob = null
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        hasActiveTransmission = pending != null,
                    )
                }
                ReleaseAction(pending)
            } else {
                activeSources.remove(source)
                // The floor is kept until every active source has released; releasing one of two
                // held sources leaves transmission running.
                if (activeSources.isEmpty()) {
                    val lease = activeLease
                    activeLease = null
                    if (lease != null) {
                        // The transmit permit is revoked before the lease is unkeyed.
                        revokeTransmitPermitLocked()
                        floorLeaseExpiryJob?.cancel()
                        floorLeaseExpiryJob = null
                        stateFlow.update {
                            it.copy(
                                operation = CommunicationOperationState.IDLE,
                                hasActiveTransmission = true,
                            )
                        }
                    }
                    ReleaseAction(lease)
                } else {
                    ReleaseAction()
                }
            }
        }
        if (action.unknownState) {
            enterSafetyFault("CELLULAR_UNKEY_STATE_UNKNOWN")
            return@openOperation failure("CELLULAR_UNKEY_STATE_UNKNOWN")
        }
        val lease = action.lease ?: return@openOperation Result.success(Unit)
        // The lease has already been cleared from engine state, so it is handed to the fault
        // handler rather than being dropped.
        if (adapters == null) {
            enterSafetyFault("CELLULAR_UNKEY_ADAPTERS_MISSING", listOf(lease))
            return@openOperation failure("CELLULAR_UNKEY_ADAPTERS_MISSING")
        }
        // The network unkey runs outside pttMutex, so other PTT calls are not held up while it is
        // in flight.
        unkeyLease(adapters, lease).getOrElse {
            enterSafetyFault("CELLULAR_PTT_RELEASE_FAILED", listOf(lease))
            return@openOperation failure("CELLULAR_PTT_RELEASE_FAILED")
        }
        pttMutex.withLock {
            // A safety fault or shutdown that arrived during the unkey takes precedence, so state
            // is not reset to IDLE and the call id is not recorded.
            if (!safetyFaultLatched && acceptingPtt) {
                lastCompletedCallId = lease.callId
                stateFlow.update {
                    it.copy(
                        operation = CommunicationOperationState.IDLE,
                        hasActiveTransmission = false,
                    )
                }
            }
        }
        // TRANSMIT_ENDED is emitted even when the guarded state update above was skipped.
        emit(CommunicationEventType.TRANSMIT_ENDED, selectedRoute)
        Result.success(Unit)
    }

    override suspend fun startScan(scanListId: String): Result<Unit> = openOperation {
        lifecycleMutex.withLock { startScanLocked(scanListId) }
    }
}
