package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularFloorControlAdapterV1(
    private val leaseContexts: CellularFloorLeaseContextStoreV1
) : CellularFloorControlAdapter {
    private val stateLock = Mutex()
    private val events = MutableSharedFlow<CellularFloorEvent>()
    private var connection: Connection? = null
    private var selectedRoute: CellularChannelRoute? = null
    private var pollJob: Job? = null
    private var connectionRevision = 0L
    private var localLeaseId: String? = null
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null

    // Drops the connection only if it still belongs to the faulted session epoch, then reports the fault.
    private suspend fun faultPollingSession(sessionEpoch: Long, code: String) {
        val faulted = stateLock.withLock {
            val current = connection ?: return@withLock false
            // A poll from an older session may fault after a reconnect. The epoch check keeps it
            // from tearing down the newer connection.
            if (current.floorSession?.sessionEpoch != sessionEpoch) return@withLock false
            // addExact throws ArithmeticException instead of wrapping, so the revision never
            // repeats an earlier value.
            connectionRevision = Math.addExact(connectionRevision, 1L)
            connection = null
            selectedRoute = null
            localLeaseId = null
            observedRemoteLease = null
            pollJob = null
            true
        }
        if (!faulted) return
        // Clearing and emitting happen outside the lock because emit on this unbuffered flow
        // suspends until subscribers take the event.
        leaseContexts.clear()
        events.emit(CellularFloorEvent.SessionFault(sessionEpoch, code))
    }

    private suspend fun snapshot(requireRoute: Boolean): Snapshot {
        requireExecutionCurrent()
        synchronizeActiveBinding()
        // All fields are copied under one lock, so the snapshot never mixes two connections.
        stateLock.withLock {
            val current = connection ?: floorFailure("CELLULAR_FLOOR_NOT_CONNECTED")
            val route = selectedRoute
            if (requireRoute && route == null) {
                floorFailure("CELLULAR_FLOOR_ROUTE_NOT_SELECTED")
            }
            return Snapshot(
                current.revision,
                current.backend,
                current.session,
                current.binding,
                current.floorSession,
                route
            )
        }
    }

    /**
     * Unlike snapshot, this skips the execution and binding checks and only reads the stored
     * connection.
     */
    private suspend fun snapshotForTeardown(requireRoute: Boolean): Snapshot =
        stateLock.withLock {
            val current = connection ?: floorFailure("CELLULAR_FLOOR_NOT_CONNECTED")
            val route = selectedRoute
            if (requireRoute && route == null) {
                floorFailure("CELLULAR_FLOOR_ROUTE_NOT_SELECTED")
            }
            Snapshot(
                current.revision,
                current.backend,
                current.session,
                current.binding,
                current.floorSession,
                route
            )
        }
}
