/*
 * Ends a granted call once its PTT permit goes inactive, by stopping live voice and then releasing
 * the floor.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class LiveVoiceGrantRelease(
    private val permit: PttOperationPermit,
    private val session: ProductionAndroidMeshLinkSession,
    private val grant: MeshFloorGrantEnvelope,
) : suspend (CoroutineScope) -> Unit {
    /**
     * If permit.active completes with no false value, first() throws NoSuchElementException and
     * the call is not ended.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Wait until the permit is no longer active, then end the call.
        com.selsatia.dmr.engine.mesh.FilteredBooleanFlow(
            upstream = permit.active,
        ).first()
        session.stopLiveVoice(grant.callId)
        session.releaseFloor(grant.callId)
    }
}
