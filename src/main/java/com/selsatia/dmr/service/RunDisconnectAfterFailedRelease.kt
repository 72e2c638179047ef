/*
 * Runs the supplied disconnect action once and returns after it completes.
 */
package com.selsatia.dmr.service

internal suspend fun runDisconnectAfterFailedRelease(
    disconnectAfterFailedRelease: suspend () -> Result<Unit>,
) {
    disconnectAfterFailedRelease()
}
