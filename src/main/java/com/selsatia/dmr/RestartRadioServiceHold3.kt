/*
 * This file-private wrapper hands the restart intent epoch to
 * holdCj1ServiceRestartFailureClosedIfOwned.
 */
package com.selsatia.dmr

private suspend fun AppViewModel.restartRadioServiceHold(restartIntentEpoch: Long) {
    holdCj1ServiceRestartFailureClosedIfOwned(restartIntentEpoch)
}
