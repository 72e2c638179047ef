/*
 * Waits for the service to stop, but only if it was running.
 */
package com.selsatia.dmr

import kotlinx.coroutines.withTimeout

suspend fun AppViewModel.stopServiceWithTimeout(serviceWasRunning: Boolean) {
    if (!serviceWasRunning) {
        return
    }

    // If running stays true for five seconds, this throws TimeoutCancellationException.
    withTimeout(5_000) {
        awaitServiceStopped()
    }
}
