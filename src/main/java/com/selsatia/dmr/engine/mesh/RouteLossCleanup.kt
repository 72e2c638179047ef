/*
 * Holds what to clean up after a route is lost: floor cleanup, link session and inbound call id,
 * each of which may be null.
 */
package com.selsatia.dmr.engine.mesh

internal data class RouteLossCleanup(
    val floorCleanup: FloorCleanup?,
    val session: AndroidMeshLinkSession?,
    val inboundCallId: String?,
)
