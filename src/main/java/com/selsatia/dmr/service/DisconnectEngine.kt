/*
 * Exposes the communication engine's disconnect as a callable object, passing its Result straight
 * back.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine

internal class DisconnectEngine(private val engine: CommunicationEngine) {
    suspend operator fun invoke(): Result<Unit> = engine.disconnect()
}
