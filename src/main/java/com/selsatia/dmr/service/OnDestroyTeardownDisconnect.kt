package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine

private class OnDestroyTeardownDisconnect(private val engine: CommunicationEngine) {

    /**
     * Returns the engine's Result without unwrapping it; the caller handles failure.
     */
    suspend operator fun invoke(): Result<Unit> = engine.disconnect()
}
