package com.selsatia.dmr.radio.cj1

/**
 * Forwards every voice path failure reported by the bridge to the
 * controller's voice bridge failure handling.
 */
internal suspend fun Cj1RadioController.watchVoicePathFailures(bridge: Cj1VoiceBridge) {
    // Runs until the flow completes or is cancelled; failures are handled one by one.
    bridge.voicePathFailures.collect { reason ->
        handleVoiceBridgeFailure(
            bridge = bridge,
            reason = reason,
            context = "CJ1_VOICE_PATH_FAILURE",
        )
    }
}
