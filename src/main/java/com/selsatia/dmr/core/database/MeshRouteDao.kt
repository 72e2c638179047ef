/*
 * Room data access for mesh_routes: routes are upserted by routeId, observed per talkgroup as a
 * Flow limited by an expiry cutoff, and removed when expired or all at once.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface MeshRouteDao {
    @Upsert suspend fun upsert(route: MeshRouteEntity)
    /**
     * The now cutoff is bound once per Flow. Rows sort primary first, then by higher quality, then
     * by sooner expiry. primary is backticked because it is an SQL keyword.
     */
    @Query("""
        SELECT * FROM mesh_routes
        WHERE talkgroupId = :talkgroupId
            AND expiresAt > :now
        ORDER BY `primary` DESC, qualityScore DESC, expiresAt ASC
    """)
    fun observeCurrentForTalkgroup(talkgroupId: Int, now: Instant): Flow<List<MeshRouteEntity>>
    /**
     * Uses <= so a row expiring exactly at now is deleted, the complement of the > filter above.
     */
    @Query("DELETE FROM mesh_routes WHERE expiresAt <= :now")
    suspend fun deleteExpired(now: Instant)
    @Query("DELETE FROM mesh_routes") suspend fun deleteAll()
}
