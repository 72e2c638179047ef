/*
 * Timing and replay limits for cellular voice. Construction throws IllegalArgumentException when a
 * value leaves its range; for example, replayWindowSize 16 fails the 32..4,096 check.
 */
package com.selsatia.dmr.engine.cellular

data class CellularVoiceSecurityPolicy(
    val protocolVersion: Int = 1,
    val maximumCallLifetimeMs: Long = 5L * 60L * 1_000L,
    val outboundFrameLifetimeMs: Long = 500L,
    val maximumFutureSkewMs: Long = 2_000L,
    val replayWindowSize: Int = 256
) {
    init {
        require(protocolVersion >= 1)
        require(maximumCallLifetimeMs in 1_000L..1_800_000L)
        require(outboundFrameLifetimeMs in 20L..5_000L)
        require(maximumFutureSkewMs in 0L..60_000L)
        require(replayWindowSize in 32..4_096)
    }
}
