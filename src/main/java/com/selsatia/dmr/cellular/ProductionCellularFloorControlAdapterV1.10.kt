package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularChannelRoute
import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import java.time.Clock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProductionCellularFloorControlAdapterV1(
    private val stateStore: CellularRuntimeStateStoreV1,
    private val leaseContexts: CellularFloorLeaseContextStoreV1,
    private val clock: Clock
) : CellularFloorControlAdapter {
    private val mutex = Mutex()
    private val eventFlow = MutableSharedFlow<CellularFloorEvent>()
    private var connection: Connection? = null
    private var connectionRevision = 0L
    private var selectedRoute: CellularChannelRoute? = null
    private var localLeaseId: String? = null
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null

    // Moves the connection onto the store's active relay binding (or the best available
    // replacement) and announces the change, refusing while any lease is in progress.
    private suspend fun synchronizeActiveBinding() {
        requireExecutionCurrent()
        val before = mutex.withLock { connection } ?: return
        val now = clock.instant()
        val currentSession = stateStore.currentSession(now)
            ?: floorFailure("CELLULAR_CONTROL_SESSION_NOT_CURRENT")
        if (currentSession != before.session) {
            throw IllegalArgumentException("CELLULAR_FLOOR_SESSION_OR_BINDING_CHANGED")
        }
        val activeProposal = stateStore.activeBinding.value
        val current = activeProposal?.let { stateStore.binding(it.relayId, now) }
            ?.takeIf { it == activeProposal }
        if (current == before.binding) return
        if (leaseContexts.hasEntries(now)) {
            throw IllegalArgumentException("CELLULAR_RELAY_CHANGED_DURING_LEASE")
        }
        val next = current ?: stateStore.activate(
            stateStore.bestAvailable(now, before.binding.relayId)?.relayId
                ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT"),
            now
        ) ?: floorFailure("CELLULAR_RELAY_BINDING_NOT_CURRENT")
        validateBindingCandidate(next, currentSession, before.backend, now)
        // Suspending calls since the first read may have replaced the connection or started a
        // lease, so everything is checked again under the lock before committing.
        val event = mutex.withLock {
            val latest = connection
            if (latest == null || latest.revision != before.revision || latest.session != before.session ||
                latest.binding != before.binding || localLeaseId != null || observedRemoteLease != null
            ) {
                throw IllegalArgumentException("CELLULAR_RELAY_CHANGED_DURING_LEASE")
            }
            // addExact throws on overflow instead of wrapping, so a revision is never reused.
            connectionRevision = Math.addExact(connectionRevision, 1L)
            connection = latest.copy(revision = connectionRevision, binding = next)
            CellularFloorEvent.RelayChanged(
                latest.floorSession.sessionEpoch,
                next.relayId,
                next.regionId
            )
        }
        // Emitted outside the lock: with no buffer, emit suspends until collectors take the event,
        // and holding the mutex meanwhile would block every other caller.
        eventFlow.emit(event)
        // Execution may have changed while emit was suspended.
        requireExecutionCurrent()
    }

    private suspend fun requireCurrent(snapshot: Snapshot) {
        mutex.withLock { requireCurrentLocked(snapshot) }
    }

    /**
     * The caller must already hold the mutex.
     */
    private fun requireCurrentLocked(snapshot: Snapshot) {
        val latest = connection
        if (latest == null || latest.revision != snapshot.revision ||
            latest.session != snapshot.session || latest.binding != snapshot.binding ||
            latest.floorSession != snapshot.floorSession || selectedRoute != snapshot.route
        ) {
            throw IllegalArgumentException("CELLULAR_FLOOR_CONTEXT_CHANGED")
        }
    }
}
