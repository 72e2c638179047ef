/*
 * Carries one live-state observation and its optional current talker, and rejects any poll delay
 * under 1,000 ms, so 999 fails.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class LinkdRadioLiveState(
    val observedAt: Instant,
    val pollAfterMillis: Long,
    val currentTalker: LinkdCurrentTalker?
) {
    init {
        require(pollAfterMillis >= MINIMUM_LIVE_STATE_POLL_MILLIS) {
            "RADIO_LIVE_STATE_POLL_INTERVAL_INVALID"
        }
    }

    companion object {
        const val MINIMUM_LIVE_STATE_POLL_MILLIS: Long = 1_000
    }
}
