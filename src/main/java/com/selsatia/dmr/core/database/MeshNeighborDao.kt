/*
 * Room access to mesh_neighbors: observe unexpired rows best route score first, insert or replace
 * by key, and purge expired or all rows.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao interface MeshNeighborDao {
    /**
     * Strict > here and <= in deleteExpired mean that, for a given now, each row is either
     * observed or deletable.
     */
    @Query("SELECT * FROM mesh_neighbors WHERE julianday(expiresAt) > julianday(:now) ORDER BY routeScore DESC")
    fun observeCurrent(now: Instant): Flow<List<MeshNeighborEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(neighbor: MeshNeighborEntity)

    @Query("DELETE FROM mesh_neighbors WHERE julianday(expiresAt) <= julianday(:now)")
    suspend fun deleteExpired(now: Instant)

    @Query("DELETE FROM mesh_neighbors")
    suspend fun deleteAll()
}
