package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ZoneDao {
    @Query("SELECT * FROM zones ORDER BY position")
    fun observeAll(): Flow<List<ZoneEntity>>

    @Query("SELECT * FROM zones WHERE id = :id")
    suspend fun get(id: String): ZoneEntity?

    @Query("SELECT COUNT(*) FROM zones")
    suspend fun count(): Int

    /**
     * Position is unique: callers give a free position or renumber every zone. An existing zone is
     * updated in place, not deleted and inserted, so its channels (cascading from it) stay.
     */
    @Upsert
    suspend fun upsert(zone: ZoneEntity)

    /**
     * Rows are written in list order, so a later zone with the same id updates an earlier one.
     */
    @Upsert
    suspend fun upsertAll(zones: List<ZoneEntity>)

    @Query("DELETE FROM zones WHERE id = :id")
    suspend fun delete(id: String)
}
