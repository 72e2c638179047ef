/*
 * Races an externally completed floor decision against the permit going inactive and returns
 * whichever resolves first. Loss of the permit yields a policy denial, and the watcher is
 * cancelled once a result is chosen.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

private class FloorDecisionScope(
    private val permit: PttOperationPermit,
    private val deferred: CompletableDeferred<MeshFloorDecision>,
) {
    suspend fun run(): MeshFloorDecision = coroutineScope {
        val revoked = async {
            // Suspends until the permit's active flow emits false.
            permit.active.filter { !it }.first()
            MeshFloorDecision.Denied(MeshFloorDenyReason.POLICY)
        }
        try {
            select<MeshFloorDecision> {
                deferred.onAwait { it }
                revoked.onAwait { it }
            }
        } finally {
            // coroutineScope waits for its children, so without this cancel run would not return
            // until the permit went inactive.
            revoked.cancel()
        }
    }
}
