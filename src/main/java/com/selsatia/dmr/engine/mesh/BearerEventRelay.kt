/*
 * Collects the bearer session's event flow and passes each event to a BearerEventCollector that
 * shares the same activation gate and link session.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class BearerEventRelay(
    private val bearerSession: RealAndroidMeshBearerSession,
    private val activated: CompletableDeferred<Unit>,
    private val session: ProductionAndroidMeshLinkSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns only when the events flow completes or the coroutine is cancelled; the scope
        // argument is unused.
        bearerSession.events.collect(
            com.selsatia.dmr.engine.mesh.BearerEventCollector(
                activated = activated,
                session = session,
                bearerSession = bearerSession,
            ),
        )
    }
}
