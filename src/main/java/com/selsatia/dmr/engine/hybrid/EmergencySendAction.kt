/*
 * Holds one emergency event and sends it through whichever CommunicationEngine execute receives,
 * returning that engine's Result unchanged.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationEngine
import com.selsatia.dmr.engine.api.EmergencyEvent

internal class EmergencySendAction(
    private val event: EmergencyEvent,
) {
    suspend fun execute(engine: CommunicationEngine): Result<Unit> = engine.sendEmergency(event)
}
