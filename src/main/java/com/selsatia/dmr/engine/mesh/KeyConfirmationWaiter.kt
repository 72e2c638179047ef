/*
 * Suspends callers until the shared key-confirmation deferred completes or fails.
 */
package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.CompletableDeferred

internal class KeyConfirmationWaiter(private val keyConfirmed: CompletableDeferred<Unit>) {
    suspend fun await() = keyConfirmed.await()
}
