/*
 * Presents the engine's connect call as a suspend function that returns its Result unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine

internal class ConnectSelectionEngine(
    private val engine: CommunicationEngine,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> = engine.connect()
}
