package com.selsatia.dmr.engine.mesh

import kotlinx.coroutines.delay

// Reports the route as lost once its advertised lifetime has passed.
internal suspend fun OfflineMeshEngine.runRouteExpiry(
    waitMs: Long,
    route: MeshRouteAdvertisement,
    source: MeshSignalSource,
) {
    delay(waitMs)
    // Passes the epoch and expiry that identify which advertisement lapsed.
    handleRouteLost(route.routeId, route.routeEpoch, route.expiresAt, source)
}
