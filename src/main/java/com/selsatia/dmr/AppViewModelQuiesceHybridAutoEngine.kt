package com.selsatia.dmr

private suspend fun AppViewModel.quiesceHybridAutoEngine() {
        // getOrThrow rethrows a failed quiesce, so callers cannot continue past it.
        hybridAutoEngine.quiesceForLocalDataDeletion().getOrThrow()
    }
