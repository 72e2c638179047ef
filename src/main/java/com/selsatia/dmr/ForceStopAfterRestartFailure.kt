/*
 * Force-stops through pttCoordinator with the restart-failure reason text.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.forceStopAfterRestartFailure() {
    pttCoordinator.forceStop("Local radio service restart failed closed.")
}
