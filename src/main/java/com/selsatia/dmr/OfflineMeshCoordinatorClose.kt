/*
 * Closes the view model's offline mesh mode coordinator.
 */
package com.selsatia.dmr

suspend fun AppViewModel.closeOfflineMeshModeCoordinator() {
    offlineMeshModeCoordinator.close()
}
