package com.selsatia.dmr.engine.cj1

import com.selsatia.dmr.core.model.RadioChannel

/**
 * Resolves [RadioChannel] values by channel id.
 */
interface ChannelResolver {
    /**
     * The return type is non-null, so an unresolvable id can only surface as a thrown exception.
     */
    suspend fun resolve(channelId: String): RadioChannel
}
