/*
 * Exposes the engine's connect call as a suspending helper, passing its Result through unchanged.
 */
package com.selsatia.dmr.service

import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun CommunicationEngine.connectResult(): Result<Unit> =
    connect()
