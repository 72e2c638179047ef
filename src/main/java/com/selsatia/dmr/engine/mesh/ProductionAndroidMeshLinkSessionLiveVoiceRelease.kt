/*
 * Ends a granted live-voice floor once its lease runs out, first stopping voice for the call and
 * then releasing the floor.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.delay

internal suspend fun ProductionAndroidMeshLinkSession.releaseGrantAfterLease(grant: MeshFloorGrantEnvelope) {
    // The wait is the time left on the lease, for example 1500 ms if the lease ends 1500 ms from
    // now; a lease already past gives 0, so release runs at once.
    delay((grant.leaseExpiresAt.toEpochMilli() - nowMs()).coerceAtLeast(0))
    stopLiveVoice(grant.callId)
    releaseFloor(grant.callId)
}
