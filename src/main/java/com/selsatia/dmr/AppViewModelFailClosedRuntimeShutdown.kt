package com.selsatia.dmr

import com.selsatia.dmr.data.shutDownRuntimesAfterUncertainDeletionSeal

/**
 * Runs the shutdown checks after a deletion seal whose outcome is uncertain. The user is told to
 * retry whether or not the checks pass.
 */
private suspend fun AppViewModel.failClosedRuntimeShutdownAfterUncertainDeletionSeal() {
    try {
        val failures = shutDownRuntimesAfterUncertainDeletionSeal(
            { shutdownFailure1().hasRuntimeShutdownFailures() },
            { shutdownFailure2().shutdownFailure3().hasRuntimeShutdownFailureF0B04() },
            { shutdownFailure4().hasRuntimeShutdownFailureEC19B() },
            { diagnosticsManager.hasActiveLinkdConnectionsForIncomingRelease_FLBb() },
        )
        // An empty failure list is treated as every shutdown check being confirmed.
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
        // Cleared in finally, so an exception or cancellation still lets a later deletion request
        // start.
        localDataDeletionRequestActive.set(false)
    }
}
