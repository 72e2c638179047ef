/*
 * Forwards each bearer event to the link session, but holds every emission until the activation
 * deferred completes.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal class BearerEventCollector(
    private val activated: CompletableDeferred<Unit>,
    private val session: ProductionAndroidMeshLinkSession,
    private val bearerSession: RealAndroidMeshBearerSession,
) : FlowCollector<RealMeshBearerEvent> {
    override suspend fun emit(value: RealMeshBearerEvent) {
        // Events are held back until the bearer has been activated.
        activated.await()
        // Because this runs inside emit, the bearer flow stays suspended until the session has
        // handled this event.
        session.handleBearerEvent(bearerSession, value)
    }
}
