package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.RadioChannel

/**
 * Resolves [RadioChannel] values by channel id.
 */
interface ChannelResolver {
    /**
     * Null when no channel has the id.
     */
    suspend fun resolve(channelId: String): RadioChannel?
}
