/*
 * Passes a monitor failure on to the engine's authorizationMonitorFailed handler.
 */
package com.selsatia.dmr.engine.hybrid

internal class AuthorizationMonitorFailure(
    private val engine: HybridAutoEngine,
) {
    suspend fun report() {
        engine.authorizationMonitorFailed()
    }
}
