/*
 * Hands out the view model's restart transport readiness check as a no-argument function.
 */
package com.selsatia.dmr

internal fun cj1ReadyTransportReady(viewModel: AppViewModel): () -> Boolean =
    viewModel::cj1ServiceRestartTransportReady
