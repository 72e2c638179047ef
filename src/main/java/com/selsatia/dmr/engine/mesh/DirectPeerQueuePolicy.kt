/*
 * Bounds for the outgoing peer queue, defaulting to 128 messages, 4 KiB payloads and 24-hour
 * lifetimes.
 */
package com.selsatia.dmr.engine.mesh

data class DirectPeerQueuePolicy(
    val maximumOutgoingMessages: Int = 128,
    val maximumPayloadBytes: Int = 4 * 1024,
    val maximumLifetimeMs: Long = 24 * 60 * 60 * 1_000L,
    val maximumReconciliationIds: Int = 256,
    val maximumBatchSize: Int = 32,
) {
    /**
     * require throws IllegalArgumentException outside these ranges, e.g. lifetime beyond seven
     * days.
     */
    init {
        require(maximumOutgoingMessages in 1..10_000)
        require(maximumPayloadBytes in 1..65_536)
        require(maximumLifetimeMs in 1..(7 * 24 * 60 * 60 * 1_000L))
        require(maximumReconciliationIds in 1..4_096)
        require(maximumBatchSize in 1..256)
    }
}
