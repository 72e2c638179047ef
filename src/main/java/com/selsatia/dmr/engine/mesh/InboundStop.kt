/*
 * Groups a link session, call id and epoch into one value compared by all three fields.
 */
package com.selsatia.dmr.engine.mesh

internal data class InboundStop(
    val session: AndroidMeshLinkSession,
    val callId: String,
    val epoch: Long,
)
