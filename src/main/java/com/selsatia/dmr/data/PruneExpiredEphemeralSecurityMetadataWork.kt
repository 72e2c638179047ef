/*
 * Deletes device identities, mesh neighbors and mesh routes that have expired as of the given
 * instant, plus revoked identities.
 */
package com.selsatia.dmr.data

import java.time.Instant

internal class PruneExpiredEphemeralSecurityMetadataWork(
    private val repository: LocalRadioRepository,
    private val now: Instant,
) {
    suspend operator fun invoke() {
        repository.database.deviceIdentityDao().deleteExpiredOrRevoked(now)
        repository.database.meshNeighborDao().deleteExpired(now)
        repository.database.meshRouteDao().deleteExpired(now)
    }
}
