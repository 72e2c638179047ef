/*
 * Returns the app view model's selectCj1RfTransport, bound to that instance, as a no-argument
 * function.
 */
package com.selsatia.dmr

internal fun selectCj1RfTransportRef(
    viewModel: AppViewModel
): () -> Unit = viewModel::selectCj1RfTransport
