/*
 * Force-stops through pttCoordinator with the local-data-deletion reason text.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.forceStopForLocalDataDeletion() {
    pttCoordinator.forceStop("Deleting all local Link'd DMR data.")
}
