/*
 * Callable wrapper that runs forceUnkeyForLocalDataDeletion in the held view model's scope,
 * suspending until it returns.
 */
package com.selsatia.dmr

internal class ForceUnkeyForLocalDataDeletionRef(
    private val receiver: AppViewModel,
) {
    suspend operator fun invoke() {
        with(receiver) {
            forceUnkeyForLocalDataDeletion()
        }
    }
}
