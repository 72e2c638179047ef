/*
 * Enqueue outcome: Queued holds the message plus evicted message IDs; Rejected holds a code.
 */
package com.selsatia.dmr.engine.mesh

sealed interface DirectPeerEnqueueResult {
    data class Queued(
        val message: DirectPeerMessage,
        val evictedMessageIds: Set<String>,
    ) : DirectPeerEnqueueResult

    data class Rejected(val code: String) : DirectPeerEnqueueResult
}
