/*
 * Sleeps until the peer link's effective validity ends, then unregisters its own job and detaches
 * that peer from the session.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

private class PeerExpiryTask(
    private val link: ProductionAndroidMeshLinkSession.AuthenticatedPeerLink,
    private val session: ProductionAndroidMeshLinkSession,
    private val handle: String,
) {
    suspend fun run() {
        val delayMs = link.authenticated.peer.effectiveValidUntilMs.minus(session.nowMs())
            .coerceAtLeast(0L)
        delay(delayMs)
        // Two-argument remove drops the entry only while it still maps to this job, so a
        // replacement job stays registered.
        session.peerExpiryJobs.remove(handle, coroutineContext[Job])
        session.detachPeer(handle, link)
    }
}
