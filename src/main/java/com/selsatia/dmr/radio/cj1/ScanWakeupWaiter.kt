/*
 * Suspends until one scan wakeup signal arrives, and consumes it.
 */
package com.selsatia.dmr.radio.cj1

internal suspend fun Cj1RadioController.awaitScanWakeup() {
    scanWakeup.receive()
}
