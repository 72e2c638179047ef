/*
 * A snapshot of one wide-area transport's availability and quality score at a given time.
 */
package com.selsatia.dmr.engine.hybrid

data class TransportHealth(
    val transport: Cj1WideAreaTransport,
    val available: Boolean,
    val qualityScore: Int,
    val observedAtMs: Long,
) {
    /**
     * Construction throws IllegalArgumentException for a score outside 0..100, for example 101, or
     * for a negative timestamp.
     */
    init {
        require(qualityScore in 0..100) { "qualityScore must be in 0..100" }
        require(observedAtMs >= 0) { "observedAtMs must be non-negative" }
    }
}
