package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.delay

/**
 * Best-effort transmit stop. Each stop step runs once and its failure is
 * ignored. After a direct microphone transmit whose gate release did not fail,
 * waits 200 ms before clearing the direct microphone flag.
 */
internal suspend fun Cj1RadioController.finishTransmitStop() {
    // Each step is wrapped on its own, so a failing step never skips the ones after it.
    runCatching { voiceBridge?.stopTransmit()?.getOrThrow() }
    runCatching { sendTransmitCommand(2) }
    val gateCommit = runCatching { voiceBridge?.releaseTransmitGate()?.getOrThrow() }
    if (exactComJotDirectMicrophoneTxActive && gateCommit.isSuccess) {
        delay(200L)
    }
    exactComJotDirectMicrophoneTxActive = false
}
