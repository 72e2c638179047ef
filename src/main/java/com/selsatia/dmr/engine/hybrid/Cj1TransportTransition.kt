/*
 * Immutable record of one transport change, tagged with an id and a reason.
 */
package com.selsatia.dmr.engine.hybrid

data class Cj1TransportTransition(
    val id: Long,
    val from: Cj1WideAreaTransport,
    val to: Cj1WideAreaTransport,
    val reason: TransportTransitionReason,
)
