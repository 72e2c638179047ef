/*
 * Pairs a message with the peer relaying it and its hop count.
 */
package com.selsatia.dmr.engine.mesh

data class DirectPeerEnvelope(
    val message: DirectPeerMessage,
    val transmittingPeerId: String,
    val hopCount: Int,
)
