/*
 * Quiesces the hybrid engine for deletion and rethrows any failure it reports.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.quiesceHybridAutoEngine() {
        hybridAutoEngine.quiesceForLocalDataDeletion().getOrThrow()
    }
