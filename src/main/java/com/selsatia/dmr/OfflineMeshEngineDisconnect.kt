/*
 * Disconnects the offline mesh engine and rethrows a failed Result as an exception.
 */
package com.selsatia.dmr

suspend fun AppViewModel.disconnectOfflineMeshEngine() {
    offlineMeshEngine.disconnect().getOrThrow()
}
