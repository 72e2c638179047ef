/*
 * Sleeps out the lease, then decides and cancels under the engine mutex, and runs whatever cleanup
 * that returns after the lock is released.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

// Cancels the active transmission once its floor lease runs out, unless it has since been replaced.
internal suspend fun OfflineMeshEngine.runLeaseWatchdog(
    waitMs: Long,
    tx: ActiveTransmission,
) {
    delay(waitMs)
    val cleanup = mutex.withLock {
        val active = activeTx
        // Both the attempt token and the call id must match, so a watchdog left over from an
        // earlier transmission does nothing.
        if (active == null || active.attempt.token != tx.attempt.token || active.grant.callId != tx.grant.callId) return@withLock null
        if (leaseJob === coroutineContext[Job]) leaseJob = null
        cancelActiveLocked("MESH_FLOOR_LEASE_EXPIRED", true)
    } ?: return
    // NonCancellable lets the cleanup finish even if this watchdog job is cancelled at that
    // moment.
    withContext(NonCancellable) { performCleanup(cleanup) }
}
