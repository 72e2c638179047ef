/*
 * Connects the service's communication engine only when its current state is neither connected nor
 * degraded, so calling it again while a link exists does not reconnect.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationConnectionState

internal class EnsureConnected(private val service: LinkdRadioService) {
    suspend operator fun invoke(): Result<Unit> {
        val engine = service.communicationEngine
        // A degraded link counts as connected, so this returns success without calling connect;
        // any other state returns whatever engine.connect() reports.
        return if (
            engine.state.value.connection == CommunicationConnectionState.CONNECTED ||
            engine.state.value.connection == CommunicationConnectionState.DEGRADED
        ) {
            Result.success(Unit)
        } else {
            engine.connect()
        }
    }
}
