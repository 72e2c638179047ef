package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import com.selsatia.dmr.engine.cellular.CellularFloorEvent
import java.time.Instant

class ProductionCellularFloorControlAdapterV1(
    private val leaseContexts: CellularFloorLeaseContextStoreV1
) : CellularFloorControlAdapter {
    private var localLeaseId: String? = null
    private var observedRemoteLease: CellularBackendFloorLeaseV1? = null

    private suspend fun applyReadLocked(
        snapshot: Snapshot,
        backendLease: CellularBackendFloorLeaseV1?,
        now: Instant
    ): List<CellularFloorEvent> {
        val events = mutableListOf<CellularFloorEvent>()
        // Both previous values are captured before any mutation, so every check below compares
        // against the state from before this read.
        val previousRemote = observedRemoteLease
        val previousLocal = localLeaseId
        // The server holds no lease: end whatever local or remote lease was known.
        if (backendLease == null) {
            if (previousLocal != null) {
                // The context is fetched before anything is marked or cleared, so a missing
                // context fails with local state still intact.
                val context = leaseContexts.context(previousLocal, now)
                    ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
                leaseContexts.markServerEnded(previousLocal, now)
                localLeaseId = null
                events += revokedEvent(context, "CELLULAR_FLOOR_SERVER_RELEASED")
            }
            if (previousRemote != null) {
                leaseContexts.markServerEnded(previousRemote.leaseId, now)
                observedRemoteLease = null
                events += receiveEndedEvent(previousRemote, snapshot, now)
            }
            return events
        }
        // The server lease belongs to this radio: it must match the held local lease.
        if (backendLease.sourceRadioId == snapshot.session.radioId) {
            // Any observed remote lease or a different held lease id makes require throw instead
            // of silently adopting the server's lease.
            require(previousRemote == null && previousLocal == backendLease.leaseId) {
                "CELLULAR_FLOOR_UNEXPECTED_LOCAL_LEASE"
            }
            val context = leaseContexts.context(backendLease.leaseId, now)
                ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
            require(context.backendLease == backendLease) {
                "CELLULAR_FLOOR_LOCAL_LEASE_MISMATCH"
            }
            // A lease already marked server-ended cannot be accepted again on a later read.
            require(!leaseContexts.serverEnded(backendLease.leaseId, now)) {
                "CELLULAR_FLOOR_LOCAL_LEASE_MISMATCH"
            }
        } else {
            // Another radio holds the floor: any local lease has been preempted.
            if (previousLocal != null) {
                val context = leaseContexts.context(previousLocal, now)
                    ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
                leaseContexts.markServerEnded(previousLocal, now)
                localLeaseId = null
                events += revokedEvent(context, "CELLULAR_FLOOR_PREEMPTED")
            }
            // Re-reading the same remote lease emits no events; a changed lease ends the old one
            // before the new one starts.
            if (previousRemote != backendLease) {
                if (previousRemote != null) {
                    leaseContexts.markServerEnded(previousRemote.leaseId, now)
                    events += receiveEndedEvent(previousRemote, snapshot, now)
                }
                // A new remote lease needs a route; a null route throws here.
                val route = snapshot.route!!
                val context = backendLease.toContext(snapshot, route)
                leaseContexts.put(context, now)
                observedRemoteLease = backendLease
                events += receiveStartedEvent(
                    backendLease,
                    snapshot,
                    context.publicLease.authenticatedGrantEvidenceId
                )
            }
        }
        return events
    }

}
