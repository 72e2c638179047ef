/*
 * Holds validation limits whose defaults are protocol version 1, a 5 s future skew, a 5 s
 * live-voice lifetime, a one-day message lifetime and 16,384 replay entries. Construction throws
 * IllegalArgumentException for any value outside its range.
 */
package com.selsatia.dmr.engine.mesh

/** Bounds for envelope freshness and replay protection. */
data class MeshEnvelopeValidationPolicy(
  val expectedProtocolVersion: Int = 1,
  val maximumFutureSkewMs: Long = 5_000L,
  val maximumLiveVoiceLifetimeMs: Long = 5_000L,
  val maximumMessageLifetimeMs: Long = 24L * 60L * 60L * 1_000L,
  val maximumReplayEntries: Int = 16_384,
) {
  init {
    require(expectedProtocolVersion >= 1)
    require(maximumFutureSkewMs in 0..60_000L)
    require(maximumLiveVoiceLifetimeMs in 1..60_000L)
    require(maximumLiveVoiceLifetimeMs <= maximumMessageLifetimeMs)
    // MAX_MESSAGE_LIFETIME_MS is seven days, or 604,800,000 ms.
    require(maximumMessageLifetimeMs in 1..MAX_MESSAGE_LIFETIME_MS)
    require(maximumReplayEntries in 1..MAX_REPLAY_ENTRIES)
  }

  private companion object {
    /** Upper bound for [maximumMessageLifetimeMs]. */
    const val MAX_MESSAGE_LIFETIME_MS: Long = 7L * 24L * 60L * 60L * 1_000L
    const val MAX_REPLAY_ENTRIES: Int = 1_000_000
  }
}
