/*
 * After an exponential backoff, retries opening a channel to a discovered peer. It skips the
 * attempt if the bearer changed, the beacon expired or the peer is already authenticated, and it
 * schedules another retry when the open fails.
 */
package com.selsatia.dmr.engine.mesh

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

internal class PeerRetryTask(
    private val attempt: Int,
    private val session: ProductionAndroidMeshLinkSession,
    private val discovered: DiscoveredMeshBearerPeer,
    private val source: RealAndroidMeshBearerSession,
) {
    suspend fun run() {
        // Attempt 1 waits 500 ms, 2 waits 1000, 3 waits 2000, and 4 or more is capped at 4000.
        val backoffMs = ((1L shl (attempt - 1)) * 500L).coerceAtMost(4_000L)
        delay(backoffMs)
        // This removes the entry only if it still holds this job, so a newer retry keeps its
        // entry.
        session.peerRetryJobs.remove(discovered.handle, coroutineContext[Job])
        if (!session.bearerIsCurrent(source) || discovered.beacon.expiresAtMs <= session.nowMs() ||
            session.authenticatedLinks.containsKey(discovered.handle)
        ) {
            return
        }
        source.openPeerChannel(discovered.handle)
            .onFailure { error ->
                if (error is CancellationException) throw error
                if (session.bearerIsCurrent(source)) session.schedulePeerRetry(source, discovered)
            }
    }
}
