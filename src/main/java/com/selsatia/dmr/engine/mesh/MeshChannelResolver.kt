package com.selsatia.dmr.engine.mesh

/** Resolves a channel id to its channel. */
interface MeshChannelResolver {
    /**
     * Callers must handle a null result for any id.
     */
    suspend fun resolve(channelId: String): MeshChannel?
}
