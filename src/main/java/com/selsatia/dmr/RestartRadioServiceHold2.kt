/*
 * Visible only in this file, it passes the epoch straight to
 * holdCj1ServiceRestartFailureClosedIfOwned.
 */
package com.selsatia.dmr

private suspend fun AppViewModel.restartRadioServiceHold(restartIntentEpoch: Long) {
    holdCj1ServiceRestartFailureClosedIfOwned(restartIntentEpoch)
}
