/*
 * Forwards the restart intent epoch, unchanged, to holdCj1ServiceRestartFailureClosedIfOwned and
 * adds no logic.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.restartRadioServiceHold(restartIntentEpoch: Long) {
    holdCj1ServiceRestartFailureClosedIfOwned(restartIntentEpoch)
}
