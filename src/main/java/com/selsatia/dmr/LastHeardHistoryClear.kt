package com.selsatia.dmr

/** Clears Last Heard history. */
fun lastHeardHistoryClear(viewModel: AppViewModel): () -> Unit =
    viewModel::clearLastHeardHistory
