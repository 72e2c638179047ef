/*
 * Selects the channel on the communication engine by its id and returns the engine's Result
 * unchanged.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.engine.api.CommunicationEngine

internal suspend fun selectDurableChannel(
    communicationEngine: CommunicationEngine,
    channel: RadioChannel,
): Result<Unit> =
    communicationEngine.selectChannel(channel.id)
