package com.selsatia.dmr.cellular

import com.selsatia.dmr.engine.cellular.CellularFloorControlAdapter
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This file shows part 5 of the ProductionCellularFloorControlAdapterV1 class. This part holds the
// floor release path: it validates the lease id, checks the stored lease context, and releases the
// floor on the server or locally under the mutexes.
//
// Members used here, declared in other parts:
//   internal val leaseContexts: CellularFloorLeaseContextStoreV1
//   private suspend fun snapshotForTeardown(requireRoute: Boolean): Snapshot
//   private fun requireCurrentLocked(snapshot: Snapshot)
//   private fun requireExactStoredContext(context: CellularFloorLeaseContextV1, snapshot: Snapshot)
//   companion object (holds OPAQUE_ID)
//   class Snapshot
class ProductionCellularFloorControlAdapterV1(
    private val releaseExchange: CellularFloorReleaseExchangeV1,
    private val clock: Clock,
) : CellularFloorControlAdapter {

    private val mutex = Mutex()
    /**
     * Serializes whole releases across the network post, while mutex guards only the short
     * localLeaseId updates.
     */
    private val controlMutex = Mutex()
    private var localLeaseId: String? = null

    override suspend fun releaseFloor(leaseId: String): Result<Unit> = runCatching {
        controlMutex.withLock {
            require(OPAQUE_ID.matches(leaseId)) { "CELLULAR_FLOOR_LEASE_ID_INVALID" }
            // One instant serves both store lookups so they agree on expiry.
            val now = clock.instant()
            val context = leaseContexts.context(leaseId, now) ?: floorFailure("CELLULAR_FLOOR_LEASE_CONTEXT_MISSING")
            val current = snapshotForTeardown(requireRoute = true).also { requireExactStoredContext(context, it) }
            // A lease the server already ended is cleared locally with no release post.
            if (leaseContexts.serverEnded(leaseId, now)) {
                leaseContexts.remove(leaseId)
                mutex.withLock {
                    if (localLeaseId == leaseId) localLeaseId = null
                }
            } else {
                val response = releaseExchange.post(context.backendLease.toReleaseJson(), current.session, current.binding.transportBindingToken)
                    .getOrThrow() as? JSONObject ?: floorFailure("CELLULAR_FLOOR_RELEASE_INVALID")
                // Only an object with exactly the key "released" set to true counts as
                // confirmation.
                if (!response.exactKeys("released") || !response.strictBoolean("released")) throw IllegalArgumentException("CELLULAR_FLOOR_RELEASE_NOT_CONFIRMED")
                mutex.withLock {
                    // The snapshot was taken before the post, so it is checked again under mutex.
                    requireCurrentLocked(current)
                    // A null local lease is accepted because it may already have been cleared
                    // locally, but a different held id fails the release and the stored context is
                    // kept.
                    require(localLeaseId == null || localLeaseId == leaseId) { "CELLULAR_FLOOR_RELEASE_CONTEXT_CHANGED" }
                    if (localLeaseId == leaseId) localLeaseId = null
                    leaseContexts.remove(leaseId)
                }
            }
        }
    }.fold(onSuccess = { Result.success(Unit) }, onFailure = { cause ->
        // Cancellation is propagated, every other failure is mapped to a floor code.
        if (cause is CancellationException) throw cause
        Result.failure(CellularFloorControlExceptionV1(floorCode(cause)))
    })

}
