/*
 * Disconnects the communication engine and throws if its Result reports a failure.
 */
package com.selsatia.dmr

suspend fun AppViewModel.disconnectCommunicationEngine() {
    communicationEngine.disconnect().getOrThrow()
}
