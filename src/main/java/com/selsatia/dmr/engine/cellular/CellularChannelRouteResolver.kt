/*
 * Suspending lookup from a channel id to its route, where null means no route.
 */
package com.selsatia.dmr.engine.cellular

interface CellularChannelRouteResolver {
    suspend fun resolve(channelId: String): CellularChannelRoute?
}
