/*
 * Holds the state of one push-to-talk attempt. The fixed inputs are the session, channel, route
 * and floor request it was started with. Three mutable fields track the floor grant, cancellation
 * and which party has claimed cleanup.
 */
package com.selsatia.dmr.engine.mesh

import com.selsatia.dmr.engine.api.PttInputSource

internal class PttAttempt(
    val token: Long,
    val epoch: Long,
    val session: AndroidMeshLinkSession,
    val channel: MeshChannel,
    val route: MeshRouteAdvertisement,
    val localRadioId: Int,
    val source: PttInputSource,
    val floorRequest: MeshFloorRequest,
    val permit: EnginePttOperationPermit = EnginePttOperationPermit(),
) {
    /**
     * Null until a floor grant has been received for this attempt.
     */
    var grant: MeshFloorGrantEnvelope? = null
    var cancelled = false
    var cleanupClaimed = false
}
