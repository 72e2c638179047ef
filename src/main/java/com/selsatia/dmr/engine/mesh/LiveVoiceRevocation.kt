/*
 * Revokes a floor grant at once: it stops live voice, releases the floor, then emits FloorRevoked
 * for the call on the session's signals.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CoroutineScope

internal class LiveVoiceRevocation(
    private val session: ProductionAndroidMeshLinkSession,
    private val grant: MeshFloorGrantEnvelope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.stopLiveVoice(grant.callId)
        session.releaseFloor(grant.callId)
        session.mutableSignals.emit(MeshLinkSignal.FloorRevoked(grant.callId))
    }
}
