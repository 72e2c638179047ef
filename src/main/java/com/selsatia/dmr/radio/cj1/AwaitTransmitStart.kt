/*
 * Suspends the caller until runQueuedTransmitSession completes the started signal.
 */
package com.selsatia.dmr.radio.cj1

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitTransmitStart(
    started: CompletableDeferred<Unit>
) {
    started.await()
}
