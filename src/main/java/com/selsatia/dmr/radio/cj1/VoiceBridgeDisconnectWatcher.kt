package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * Reports a voice bridge failure once the bridge's open state turns false
 * after its initial value.
 */
internal suspend fun Cj1RadioController.watchVoiceBridgeDisconnect(bridge: Cj1VoiceBridge) {
    // The first emitted value is skipped; only a later false triggers the report, and only once.
    bridge.isOpen
        .drop(1)
        .first { !it }
    delay(100)
    handleVoiceBridgeFailure(
        bridge = bridge,
        reason = bridge.lastFailureSummary.value
            ?: "The physical CJ-1 voice transport disconnected.",
        context = "CJ1_VOICE_DISCONNECTED",
    )
}
