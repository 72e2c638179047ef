/*
 * Shuts down runtimes after an uncertain deletion seal by passing four callbacks bound to this
 * view model to a shared helper. It then emits one of two messages, depending on whether the
 * helper returned any failures.
 */
package com.selsatia.dmr

import com.selsatia.dmr.data.shutDownRuntimesAfterUncertainDeletionSeal

internal suspend fun AppViewModel.failClosedRuntimeShutdownAfterUncertainDeletionSeal() {
    try {
        val failures = shutDownRuntimesAfterUncertainDeletionSeal(
            ForceUnkeyForLocalDataDeletionRef(this)::invoke,
            StopAddOnsForLocalDataDeletionRef(this)::invoke,
            DrainLocalDataMutationsRef(this)::invoke,
            StopRadioForLocalDataDeletionRef(this)::invoke,
        )
        if (failures.isEmpty()) {
            mutableMessages.emit(
                "Communications are safely stopped. Retry Delete all local data to finish the already confirmed deletion.",
            )
        } else {
            mutableMessages.emit(
                "Local data remains sealed. Some communication shutdown checks could not be confirmed; retry Delete all local data.",
            )
        }
    } finally {
        // Cleared in finally, so the flag resets even when shutdown throws or the coroutine is
        // cancelled.
        localDataDeletionRequestActive.set(false)
    }
}
