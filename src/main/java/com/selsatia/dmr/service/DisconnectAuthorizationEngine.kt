/*
 * Presents the engine's disconnect call as a suspend function that returns its Result unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine

internal class DisconnectAuthorizationEngine(
    private val engine: CommunicationEngine,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> = engine.disconnect()
}
