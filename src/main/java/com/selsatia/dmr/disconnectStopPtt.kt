/*
 * Force-stops push-to-talk through pttCoordinator, giving a user stop request as the reason.
 */
package com.selsatia.dmr

suspend fun AppViewModel.disconnectStopPtt() {
    pttCoordinator.forceStop("Radio stop requested by the user.")
}
